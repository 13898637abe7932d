/*
 * Runs the IDE's home window and the life cycle of an opened project. It builds the home views,
 * creates, opens and edits projects on disk, and compiles and runs them as child processes.
 * Opening goes through loadProjectIntoIDE, which loads project.yml into currentConfig and hands
 * off to the matching editor; each separate editor's close path returns to showProjectSelection. A
 * run goes from runProject to runProjectImpl, then to run() on its own thread, which preprocesses
 * sources, calls javac and java, and feeds output to a runtime window. Recent projects live in
 * user Preferences, and the log helpers route text to the current editor window.
 */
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
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import ui.JvlPanel;
import ui.OptionsWindow;
import collab.CollabJson;
import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridLayout;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;
import net.HttpJson;
import net.NetGuard;
import plugin.PluginInfo;
import collab.SavedServersStore;
import net.InternetCheck;
import net.OfflineMode;
import net.VJAccountLogin;
import ui.TeamDialogs;
import collab.CollabHomeDialog;
import java.io.PrintWriter;
import javax.swing.JComponent;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import javax.swing.JMenuItem;
import map3d.Map3DProject;
import map3d.Map3DProjectFactory;
import worldmap.WorldMapProjectFactory;
import editor.CodeEditor;
import editor.ErrorHighlighter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.filechooser.FileNameExtensionFilter;
import utils.JvlLauncher;
import worldmap.WorldMapProject;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.stream.Stream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ProjectManager {

    /**
     * The IDE frame this manager drives. It is hidden while the home window shows, and made
     * visible again by the plugin and standard 2D branches of loadProjectIntoIDE or by an editor's
     * close callback.
     */
    private MainFrame mainFrame;
    /**
     * Folder of the open project, set by loadProjectIntoIDE. While it is null, the run, canRun and
     * reloadConfig paths do nothing or return false.
     */
    private File currentProject;
    /**
     * project.yml of currentProject as parsed at load time. reloadConfig replaces it, and the run
     * thread reads it throughout a build.
     */
    private ProjectConfig currentConfig;
    /**
     * The home window. showProjectSelection disposes and replaces it on every rebuild, so callers
     * read this field each time rather than keep an older instance.
     */
    private JFrame projectDialog;
    public JFrame getProjectDialog() { return projectDialog; }
    /**
     * Per-user preferences node for this package. The recent-projects list is stored in it as one
     * newline-separated string.
     */
    private Preferences prefs;
    private static final String PREF_KEY = "recentProjects";
    // ── Processo/frame attivi ──
    private volatile Process runningProcess = null;
    /**
     * 2D runtime window of the current run. run() creates it on the EDT and stopProject nulls it;
     * run()'s wait loop and its window watcher thread both poll it.
     */
    private ProgramFrame     programFrame   = null;
    /**
     * 3D runtime window of the current run. stopProject stops and clears it, and run() compares it
     * with its own captured copy after the wait loop.
     */
    private ProgramFrame3D   programFrame3D = null;
    /** Set by runProject(String) while it starts a run: the class that run starts. */
    private String runMainOverride = null;

    /**
     * Folder name for the 3D libraries. buildLwjglClasspath uses its own literal 'libs', resolved
     * against the IDE's working directory rather than the project folder.
     */
    private static final String LWJGL_LIBS_DIR = "libs";
    /**
     * The open block editor, or null. While it is set, the log and stop-state helpers send
     * everything to it first; its windowClosed listener clears it.
     */
    private BlockEditorWindow currentBlockEditor = null;

    // Vista Home corrente
    private String homeView = "projects";

    /**
     * Theme colours reassigned by refreshPalette. Each builder reads them when it runs, so a panel
     * keeps the colours it was built with until the window is rebuilt.
     */
    private Color BG_DARK, BG_CARD, BG_CARD_HVR, BG_SIDEBAR;
    private Color FG_PRIMARY, FG_SECONDARY, FG_MUTED, BORDER;

    /**
     * The open 3D scene editor, or null. It is second in the log-routing order after the block
     * editor, and run() suspends it for the length of a 3D run.
     */
    private MainFrame3DEditor currentMainFrame3D = null;
    /**
     * Start and end of the gradient on primary buttons. They are also used for the active nav
     * marker and for the caret in the search field.
     */
    private static final Color ACCENT  = new Color(245, 185,  95);
    private static final Color ACCENT2 = new Color(250, 169, 88);
    private static final Color GREEN   = new Color( 34, 197,  94);
    private static final Color RED     = new Color(239,  68,  68);

    /**
     * Card accent colours, picked by Math.abs(hashCode) % 8 of a project name, plugin id or server
     * key. For example, a hash of 19 gives index 3, the fourth colour, so the same name keeps the
     * same colour across rebuilds.
     */
    private static final Color[] PROJECT_COLORS = {
        new Color(99,102,241), new Color(139,92,246), new Color(236,72,153),
        new Color(34,197,94), new Color(59,130,246), new Color(245,158,11),
        new Color(239,68,68), new Color(20,184,166)
    };

    // Logo cercato una sola volta e poi riusato
    private static Image cachedLogo = null;
    /**
     * Set at the start of the first findLogo call, before any lookup, so a failed search is never
     * repeated and later calls return cachedLogo even when it is null. Both fields are static and
     * shared by all instances.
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
     * Source text of the example's editor frame. A document listener marks the buffer dirty; the
     * dirty flag adds an asterisk to the title and makes new, open and exit ask before discarding
     * changes. File I/O goes through FileService.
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
     * Source text of the example's helper class, which reads and writes whole files as UTF-8 bytes
     * through java.nio.file.Files.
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

    /**
     * The order of steps matters. prefs must exist before showProjectSelection reads the recent
     * list, and refreshPalette must run before any panel reads the colour fields. Registering with
     * mainFrame lets the IDE call back into this manager, and the constructor ends with the home
     * window on screen.
     */
    public ProjectManager(MainFrame mainFrame) {
        this.mainFrame = mainFrame;
        this.prefs = Preferences.userNodeForPackage(ProjectManager.class);
        refreshPalette();
        mainFrame.setProjectManager(this);
        showProjectSelection();
    }

    /**
     * Picks the dark or light set from MainFrame.isDark at call time. showProjectSelection calls
     * it on each rebuild, so a theme switch made in the options window appears after the next
     * rebuild.
     */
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
     * Central open path. It ends a collaboration session bound to a different folder, loads
     * project.yml, records the folder as recent, closes the home window, then branches on the
     * project kind. The first matching branch wins: world map, map3D, block mode, plugin, 3D
     * rendering, else the standard 2D IDE. Editors opened in separate windows hide mainFrame and
     * bring the home window back when they close.
     */
    private void loadProjectIntoIDE(File p) {
        // Se c'era una sessione di collaborazione aperta su un progetto DIVERSO,
        // la chiudiamo.
        CollabSession cs = CollabSession.get();
        // Only a connected session is checked. The folders are compared as absolute Files, so
        // reopening the same project keeps its session. Any other folder, or a null root, ends the
        // session: through the integration when one exists, otherwise by resetting the session
        // object.
        if (cs.isConnected()) {
            File collabRoot = cs.projectRoot();
            boolean sameProject = collabRoot != null && p != null
                    && collabRoot.getAbsoluteFile().equals(p.getAbsoluteFile());
            if (!sameProject) {
                CollabIntegration ci = CollabIntegration.current();
                if (ci != null) ci.disconnect();
                else cs.reset();
            }
        }
        // State is set before branching, so even a branch that bails out, such as a missing
        // plugin, leaves currentProject and currentConfig pointing at this folder.
        currentProject = p;
        currentConfig  = ProjectConfig.load(p);
        // The folder moves to the top of the recent list before any editor opens, whichever branch
        // follows.
        addToRecent(p);
        // Disposed only if it is showing; a later showProjectSelection builds a fresh one.
        if (projectDialog != null && projectDialog.isVisible()) projectDialog.dispose();
        if (currentConfig.isWorldMap()) {
            // If the world-map plugin is not active, an error is shown and the home window is
            // rebuilt; the folder stays in the recent list.
            if (!PluginManager.isWorldMapCreatorActive()) {
                showModernError(WMLang.t("plugin.missing.title"), WMLang.t("plugin.missing.msg"));
                showProjectSelection();
                return;
            }
            mainFrame.setVisible(false);
            // Runs when the world-map editor closes. It makes mainFrame visible and then rebuilds
            // the home window, which hides mainFrame again.
            WorldMapLauncher.open(p, () -> {
                mainFrame.setVisible(true);
                showProjectSelection();
            });
            return;
        }

        if (currentConfig.isMap3D()) {
            // Same gate and return path as the world-map branch, but for the map3D plugin.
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
            // The IDE frame stays hidden and the block editor window becomes the UI; its
            // windowClosed listener brings back the home window.
            mainFrame.setVisible(false);
            openBlockEditorForMain(p, currentConfig.getMainFile(p));
            return;
        }

        // ── Plugin Minecraft: editor 2D normale ──
        // NON usa openMainFrame3D() e apre subito il file main, se presente.
        if (currentConfig.isMinecraftPlugin()) {
            // This branch keeps the 2D IDE but sets plugin mode on mainFrame. The run-button
            // refresh is queued after the tree load. An invalid config is reported on the console,
            // and then the main file is not opened.
            mainFrame.setVisible(true);
            mainFrame.setMinecraftMode(true);
            mainFrame.getFileTree().loadProject(currentProject);
            SwingUtilities.invokeLater(() -> mainFrame.updateRunButton());
            if (!currentConfig.isValid()) {
                mainFrame.getConsole().logError(0, "project.yml: " + currentConfig.getErrorMessage());
                return;
            }
            mainFrame.getConsole().logInfo("Minecraft plugin project opened: " + p.getName()
                + " | api: " + currentConfig.getMcApi() + " " + currentConfig.getMcVersion());
            File mainFile = currentConfig.getMainFile(p);
            // A null main file leaves the editor with no file open.
            if (mainFile != null) mainFrame.openFileInIDE(mainFile);
            return;
        }

        // Cleared for every other kind, so plugin mode from a previous project does not carry
        // over.
        mainFrame.setMinecraftMode(false);

        // Case-insensitive here, so 'type: 3D' in project.yml also opens the 3D editor.
        if ("3d".equalsIgnoreCase(currentConfig.getRenderingType())) {
            mainFrame.setVisible(false);
            openMainFrame3D(p);
            return;
        }

        // ── Rendering 2D: workflow standard ──
        mainFrame.setVisible(true);
        // The file tree and scene panel are filled before the config is checked, so an invalid
        // project.yml still shows its files and scene.
        mainFrame.getFileTree().loadProject(currentProject);
        // Carica la scena del progetto
        mainFrame.getScenePanel().setProjectRoot(currentProject);
        mainFrame.getScenePanel().loadSceneFromProject(currentProject);
        SwingUtilities.invokeLater(() -> mainFrame.updateRunButton());
        // An invalid config stops here after logging, which skips the summary line and the
        // scene-tab call.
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
        // All four helpers use the same routing order: the block editor if open, else the 3D
        // editor, else the IDE console. Most run-thread callers wrap them in
        // SwingUtilities.invokeLater so they run on the EDT.
        if (currentBlockEditor != null) currentBlockEditor.logConsole(msg);
        else if (currentMainFrame3D != null) currentMainFrame3D.getConsole().logInfo(msg);
        else mainFrame.getConsole().logInfo(msg);
    }
    /**
     * On the IDE and 3D consoles, errors are logged with 0 as the first argument, the same value
     * loadProjectIntoIDE passes for project.yml errors.
     */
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
    /**
     * running=true shows the Stop state and false restores Run, on whichever window the routing
     * order picks.
     */
    private void setStopState(boolean running) {
        if (currentBlockEditor != null) currentBlockEditor.setStopButtonActive(running);
        else if (currentMainFrame3D != null) currentMainFrame3D.setRunStopState(running);
        else mainFrame.setStopButtonState(running);
    }

    /**
     * Rebuilds the home window from scratch so new theme colours are applied. Existing panels keep
     * the colours they were built with. Only a showing home window is rebuilt, so an open project
     * stays open.
     */
    public void refreshProjectDialogPublic() {
        refreshPalette();
        if (projectDialog == null || !projectDialog.isVisible()) return;
        if (projectDialog != null) {
            projectDialog.setVisible(false);
            projectDialog.dispose();
            projectDialog = null;
        }
        showProjectSelection();
    }

    /**
     * Disposes any old home window, hides the IDE, refreshes the palette and builds a new window
     * from scratch. Every view switch, plugin change and recent-list edit comes through here,
     * often via refreshProjectDialog. UI state not kept in fields such as homeView or in prefs is
     * therefore lost on each call.
     */
    public void showProjectSelection() {
        if (projectDialog != null) {
            projectDialog.setVisible(false);
            projectDialog.dispose();
            projectDialog = null;
        }
        // The home window replaces the IDE on screen; the branches of loadProjectIntoIDE decide
        // when mainFrame becomes visible again.
        mainFrame.setVisible(false);

        refreshPalette();

        projectDialog = new JFrame("VisualJava");
        URL icoUrl = MainFrame.class.getResource("/ico.png");
        if (icoUrl != null) projectDialog.setIconImage(new ImageIcon(icoUrl).getImage());

        // ── Dimensione del MainFrame, ma almeno 1100x680; resta ridimensionabile ──
        int mw = mainFrame.getWidth();
        int mh = mainFrame.getHeight();
        // Takes the IDE frame's size, with a floor of 1100x680. For example, a 1280x600 frame
        // gives 1280x680, and a frame never shown (0x0) gives 1100x680.
        int dw = Math.max(1100, mw);
        int dh = Math.max(680, mh);
        projectDialog.setSize(dw, dh);
        // The minimum is below the initial floor, so the user can shrink the window past 1100x680
        // down to 900x560.
        projectDialog.setMinimumSize(new Dimension(900, 560));
        projectDialog.setResizable(true);

        // Posiziona al centro rispetto al MainFrame
        projectDialog.setLocationRelativeTo(mainFrame);
        // Closing is handed to the window listener below, which calls exitApplication. Closing the
        // home window therefore quits the whole IDE after stopping any running program.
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

        // Title bar on top, sidebar on the left, and the current homeView's area in the centre.
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(BG_DARK);
        root.add(buildTitleBar(), BorderLayout.NORTH);
        JPanel body = new JPanel(new BorderLayout());
        body.setBackground(BG_DARK);

        body.add(buildSidebar(), BorderLayout.WEST);
        body.add(buildMainArea(), BorderLayout.CENTER);
        root.add(body, BorderLayout.CENTER);
        projectDialog.setContentPane(root);
        projectDialog.setVisible(true);
    }

    /**
     * Thin strip below the native title bar. Its background is a fixed pair of colours chosen by
     * theme, not one of the palette fields.
     */
    private JPanel buildTitleBar() {
        JPanel bar = new JPanel(new BorderLayout());
        Color titleBarBg = MainFrame.isDark
                ? new Color(13, 13, 13)
                : new Color(240, 233, 220);
        bar.setBackground(titleBarBg);
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER));
        bar.setPreferredSize(new Dimension(0, 36));

        JLabel titleLbl = new JLabel("  VisualJava \u2014 " + VJLang.t("home.title"));
        titleLbl.setFont(new Font("Monospaced", Font.BOLD, 12));
        titleLbl.setForeground(FG_MUTED);
        bar.add(titleLbl, BorderLayout.WEST);

        return bar;
    }

    /**
     * Searches six places in order and caches the first image found: the context classloader, this
     * class's loader, MainFrame's loader, the working directory, src/main/resources, then the
     * folder beside the running code. Each attempt swallows its own exception, so a failure just
     * moves on to the next place.
     */
    private Image findLogo() {
        if (logoSearchDone) return cachedLogo;
        logoSearchDone = true;

        // Tentativo 1 - classloader del thread corrente
        try {
            // No leading slash here, because ClassLoader resource names are already absolute;
            // Class.getResource below needs the slash for the same effect.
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
            // The code source is the JAR or classes folder, and its parent is searched with three
            // relative paths. toURI can throw for unusual locations, which the catch turns into
            // 'no logo found here'.
            File jarDir = new File(ProjectManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
            for (String rel : new String[]{"logo.png", "resources/logo.png", "../resources/logo.png"}) {
                File f = new File(jarDir, rel);
                if (f.exists()) { cachedLogo = new ImageIcon(f.toURI().toURL()).getImage(); return cachedLogo; }
            }
        } catch (Exception e) {}

        // With no logo anywhere, the sidebar falls back to a drawn gradient tile with initials.
        return null;
    }


    // ── SIDEBAR ───────────────────────────────────────────────────────────────
    private JPanel buildSidebar() {
        // Vertical BoxLayout, 260 px wide: logo block, nav sections, then vertical glue that
        // pushes the version label and Exit to the bottom. Nav items that change homeView rebuild
        // the whole window; the other items open dialogs or run actions directly.
        JPanel sidebar = new JPanel();
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        sidebar.setBackground(BG_SIDEBAR);
        sidebar.setPreferredSize(new Dimension(260, 0));
        sidebar.setMaximumSize(new Dimension(260, Integer.MAX_VALUE));
        sidebar.setBorder(BorderFactory.createMatteBorder(0,0,0,1,BORDER));

        JPanel logoArea = new JPanel(new BorderLayout());
        logoArea.setBackground(BG_SIDEBAR);
        logoArea.setBorder(new EmptyBorder(28,24,24,24));
        logoArea.setMaximumSize(new Dimension(260,90));
        logoArea.setAlignmentX(0f);

        // findLogo is called on every paint, but after the first call it only returns the cached
        // result. The image is scaled to the label's 48x48 box.
        JLabel logoIcon = new JLabel() {
            { setPreferredSize(new Dimension(48,48));
                setMinimumSize(new Dimension(48,48));
                setMaximumSize(new Dimension(48,48)); }
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2=(Graphics2D)g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                Image img = findLogo();
                if (img != null) {
                    g2.drawImage(img,0,0,getWidth(),getHeight(),null);
                } else {
                    GradientPaint gp=new GradientPaint(0,0,ACCENT,getWidth(),getHeight(),ACCENT2);
                    g2.setPaint(gp); g2.fillRoundRect(0,0,getWidth(),getHeight(),10,10);
                    g2.setColor(Color.WHITE); g2.setFont(new Font("Monospaced",Font.BOLD,18));
                    FontMetrics fm=g2.getFontMetrics();
                    // Centres the text both ways: x = (width - text width) / 2 and baseline y =
                    // (height + ascent - descent) / 2. For example, height 48, ascent 14 and
                    // descent 4 put the baseline at 29.
                    g2.drawString("VJ",(getWidth()-fm.stringWidth("VJ"))/2,(getHeight()+fm.getAscent()-fm.getDescent())/2);
                }
            }
        };

        JPanel logoText = new JPanel();
        logoText.setLayout(new BoxLayout(logoText,BoxLayout.Y_AXIS));
        logoText.setOpaque(false);
        logoText.setBorder(new EmptyBorder(0,12,0,0));
        JLabel logoTitle=new JLabel("VisualJava");
        logoTitle.setFont(new Font("Monospaced",Font.BOLD,16));
        logoTitle.setForeground(FG_PRIMARY);
        JLabel logoSub=new JLabel("IDE Platform");
        logoSub.setFont(new Font("Arial",Font.PLAIN,11));
        logoSub.setForeground(FG_MUTED);
        logoText.add(logoTitle); logoText.add(logoSub);

        JPanel logoRow=new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
        logoRow.setOpaque(false);
        logoRow.add(logoIcon); logoRow.add(logoText);
        logoArea.add(logoRow,BorderLayout.CENTER);
        sidebar.add(logoArea);
        sidebar.add(sidebarSep());
        sidebar.add(Box.createVerticalStrut(8));
        sidebar.add(navSectionLabel(VJLang.t("home.workspace")));
        sidebar.add(Box.createVerticalStrut(4));

        // An item is drawn active when its key equals homeView. The keys used are 'projects',
        // 'servers', 'extensions', 'team' and 'account'.
        JPanel allBtn = navItem("⊞", VJLang.t("home.allprojects"), "projects".equals(homeView));
        addNavHover(allBtn);
        allBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Changing homeView alone changes nothing on screen. refreshProjectDialog rebuilds
                // the window, and buildMainArea then reads the new value.
                homeView = "projects";
                refreshProjectDialog();
            }
        });
        sidebar.add(allBtn);
        // Recent and Templates open modal choosers over the home window instead of switching
        // homeView, so they are never drawn active.
        JPanel recentBtn=navItem("★",VJLang.t("home.recent"),false);
        addNavHover(recentBtn);
        recentBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e){ showRecentProjects(); }
        });
        sidebar.add(recentBtn);
        JPanel templatesBtn=navItem("◈",VJLang.t("home.templates"),false);
        addNavHover(templatesBtn);
        templatesBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e){ showTemplatesDialog(); }
        });
        sidebar.add(templatesBtn);

        sidebar.add(Box.createVerticalStrut(8));
        sidebar.add(navSectionLabel(VJLang.t("home.actions")));
        sidebar.add(Box.createVerticalStrut(4));
        JPanel newBtn=navItem("＋",VJLang.t("home.new"),false);
        addNavHover(newBtn);
        newBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e){ createNewProject(); }
        });
        sidebar.add(newBtn);
        JPanel openBtn=navItem("📂",VJLang.t("home.openfolder"),false);
        addNavHover(openBtn);
        openBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e){ openProject(); }
        });
        sidebar.add(openBtn);
        sidebar.add(Box.createVerticalStrut(8));
        JPanel optBtn=navItem("⚙",VJLang.t("home.options"),false);
        addNavHover(optBtn);
        optBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e){
                // Opens the options window and queues a repaint of the home window. New palette
                // colours appear only when the home window is next rebuilt.
                new OptionsWindow(mainFrame).setVisible(true);
                SwingUtilities.invokeLater(() -> projectDialog.repaint());
            }
        });
        sidebar.add(optBtn);

        JPanel serverBtn = navItem("🌐", VJLang.t("home.server"), "servers".equals(homeView));
        addNavHover(serverBtn);
        serverBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { homeView = "servers"; refreshProjectDialog(); }
        });
        sidebar.add(serverBtn);

        // ── EXTENSIONS ────────────────────────────────────────────────────
        sidebar.add(Box.createVerticalStrut(8));
        sidebar.add(navSectionLabel(VJLang.t("home.section.extensions")));
        sidebar.add(Box.createVerticalStrut(4));
        JPanel extBtn = navItem("🔌", VJLang.t("home.extensions"), "extensions".equals(homeView));
        addNavHover(extBtn);
        extBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { homeView = "extensions"; refreshProjectDialog(); }
        });
        sidebar.add(extBtn);

        // ── TEAM ──────────────────────────────────────────────────────────
        sidebar.add(Box.createVerticalStrut(8));
        sidebar.add(navSectionLabel(VJLang.t("home.section.team")));
        sidebar.add(Box.createVerticalStrut(4));
        JPanel teamBtn = navItem("👥", VJLang.t("home.team"), "team".equals(homeView));
        addNavHover(teamBtn);
        teamBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { homeView = "team"; refreshProjectDialog(); }
        });
        sidebar.add(teamBtn);

        // ── ACCOUNT ───────────────────────────────────────────────────────
        sidebar.add(Box.createVerticalStrut(8));
        sidebar.add(navSectionLabel(VJLang.t("home.section.account")));
        sidebar.add(Box.createVerticalStrut(4));
        JPanel accountBtn = navItem("👤", VJLang.t("home.account"), "account".equals(homeView));
        addNavHover(accountBtn);
        accountBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { homeView = "account"; refreshProjectDialog(); }
        });
        sidebar.add(accountBtn);

        // ── SYSTEM ────────────────────────────────────────────────────────
        sidebar.add(Box.createVerticalStrut(8));
        // This section label is fixed text, not looked up through VJLang like the other sections.
        sidebar.add(navSectionLabel("SYSTEM"));
        sidebar.add(Box.createVerticalStrut(4));
        JPanel jvlBtn = navItem("🧩", "JVL", false);
        addNavHover(jvlBtn);
        jvlBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { new JvlPanel(mainFrame).setVisible(true); }
        });
        sidebar.add(jvlBtn);

        // The glue takes all spare height, keeping the bottom area at the foot of the sidebar
        // however tall the window is.
        sidebar.add(Box.createVerticalGlue());
        sidebar.add(sidebarSep());

        JPanel bottomArea=new JPanel(new BorderLayout(0,0));
        bottomArea.setBackground(BG_SIDEBAR);
        bottomArea.setBorder(new EmptyBorder(12,20,20,20));
        bottomArea.setMaximumSize(new Dimension(260,60));
        bottomArea.setAlignmentX(0f);
        JLabel ver=new JLabel(VJLang.t("home.version"));
        ver.setFont(new Font("Monospaced",Font.PLAIN,10)); ver.setForeground(FG_MUTED);
        // Exit button in danger style
        JLabel exitLbl = new JLabel("Exit") {
            // Hover state for the danger-styled Exit label. paintComponent picks one of two alpha
            // levels of the same red from it, and a click quits the IDE through exitApplication.
            private boolean hovered = false;
            {
                setOpaque(true);
                setBackground(new Color(239,68,68,20));
                setFont(new Font("Arial", Font.PLAIN, 11));
                setForeground(new Color(239,68,68));
                setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(239,68,68,80), 1),
                    new EmptyBorder(3,12,3,12)
                ));
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                addMouseListener(new MouseAdapter() {
                    public void mouseEntered(MouseEvent e){ hovered=true;  setBackground(new Color(239,68,68,55)); repaint(); }
                    public void mouseExited (MouseEvent e){ hovered=false; setBackground(new Color(239,68,68,20)); repaint(); }
                    public void mouseClicked(MouseEvent e){ exitApplication(); }
                });
            }
            // Draws the rounded fill and outline first, then lets JLabel paint the text on top.
            protected void paintComponent(Graphics g) {
                Graphics2D g2=(Graphics2D)g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(hovered?new Color(239,68,68,55):new Color(239,68,68,20));
                g2.fillRoundRect(0,0,getWidth(),getHeight(),6,6);
                g2.setColor(new Color(239,68,68,80));
                g2.drawRoundRect(0,0,getWidth()-1,getHeight()-1,6,6);
                super.paintComponent(g);
            }
        };
        // Made non-opaque after the initializer set it opaque, so JLabel's UI does not fill a
        // square background over the rounded one painted above.
        exitLbl.setOpaque(false);
        bottomArea.add(ver,BorderLayout.WEST);
        bottomArea.add(exitLbl,BorderLayout.EAST);
        sidebar.add(bottomArea);
        return sidebar;
    }

    /**
     * Builds a 260x36 nav row by overriding preferred, minimum and maximum size, so the sidebar's
     * BoxLayout can neither stretch nor squeeze it. The active row gets a 3 px accent bar plus 13
     * px padding, which matches the 16 px left padding of inactive rows so all labels line up.
     */
    private JPanel navItem(String icon, String text, boolean active) {
        JPanel p = new JPanel(new BorderLayout(0,0)) {
            @Override public Dimension getPreferredSize() { return new Dimension(260,36); }
            @Override public Dimension getMinimumSize()   { return new Dimension(260,36); }
            @Override public Dimension getMaximumSize()   { return new Dimension(260,36); }
        };
        p.setOpaque(true);
        p.setBackground(active?(MainFrame.isDark?new Color(0x383734):new Color(0xE7DBC7)):BG_SIDEBAR);
        if (active) p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0,3,0,0,ACCENT), new EmptyBorder(0,13,0,8)));
        else p.setBorder(new EmptyBorder(0,16,0,8));

        JPanel content = new JPanel(new FlowLayout(FlowLayout.LEFT,6,0));
        content.setOpaque(false);
        JLabel iconL=new JLabel(icon);
        iconL.setFont(new Font("Segoe UI Emoji",Font.PLAIN,13));
        iconL.setForeground(active?ACCENT:FG_SECONDARY);
        JLabel textL=new JLabel(text);
        textL.setFont(new Font("Arial",active?Font.BOLD:Font.PLAIN,13));
        textL.setForeground(active?FG_PRIMARY:FG_SECONDARY);
        content.add(iconL); content.add(textL);

        // A GridBagLayout with one unconstrained child centres that child, which vertically
        // centres the icon and label in the 36 px row.
        JPanel wrapper = new JPanel(new GridBagLayout());
        wrapper.setOpaque(false);
        wrapper.add(content);
        p.add(wrapper, BorderLayout.CENTER);
        p.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return p;
    }

    /**
     * The normal colour is read when the listener is added, after navItem has set it, so an active
     * row returns to its active background when the mouse leaves.
     */
    private void addNavHover(JPanel item) {
        Color normalBg = item.getBackground();
        Color hoverBg  = MainFrame.isDark ? new Color(0x292827) : new Color(0xE5D8C2);
        item.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e){ item.setBackground(hoverBg); item.repaint(); }
            public void mouseExited (MouseEvent e){ item.setBackground(normalBg); item.repaint(); }
        });
    }

    /**
     * Small section heading; the maximum height keeps BoxLayout from giving it spare space.
     */
    private JPanel navSectionLabel(String text) {
        JPanel p=new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.setMaximumSize(new Dimension(260,24));
        p.setAlignmentX(0f);
        p.setBorder(new EmptyBorder(0,20,0,0));
        JLabel l=new JLabel(text);
        l.setFont(new Font("Monospaced",Font.BOLD,9)); l.setForeground(FG_MUTED);
        p.add(l,BorderLayout.WEST);
        return p;
    }

    private JSeparator sidebarSep() {
        JSeparator sep=new JSeparator();
        sep.setForeground(BORDER); sep.setBackground(BORDER);
        sep.setMaximumSize(new Dimension(260,1));
        sep.setAlignmentX(0f);
        return sep;
    }

    // ── MAIN AREA ─────────────────────────────────────────────────────────────
    private JPanel buildMainArea() {
        // Any homeView value other than the four named ones, including the default 'projects',
        // shows the projects grid.
        if ("extensions".equals(homeView)) return buildExtensionsArea();
        if ("servers".equals(homeView)) return buildServerArea();
        if ("account".equals(homeView)) return buildAccountArea();
        if ("team".equals(homeView))    return buildTeamArea();
        return buildProjectsArea();
    }

    /**
     * Builds a title row with a search field and a New button over a scrolling grid of recent
     * projects. The grid sits inside gridWrapper, so each search edit can swap in a freshly built
     * grid without rebuilding the rest.
     */
    private JPanel buildProjectsArea() {
        JPanel main=new JPanel(new BorderLayout());
        main.setBackground(BG_DARK);

        JPanel topBar=new JPanel(new BorderLayout());
        topBar.setBackground(BG_DARK);
        topBar.setBorder(new EmptyBorder(24,32,16,32));

        JLabel title=new JLabel(VJLang.t("home.title"));
        title.setFont(new Font("Arial",Font.BOLD,26));
        title.setForeground(FG_PRIMARY);

        JPanel topRight=new JPanel(new FlowLayout(FlowLayout.RIGHT,8,0));
        topRight.setOpaque(false);

        // Paints a rounded card-coloured background and then the normal text; setOpaque(false)
        // below keeps the field from painting a square background over it.
        JTextField search=new JTextField(18){
            @Override protected void paintComponent(Graphics g){
                Graphics2D g2=(Graphics2D)g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(BG_CARD); g2.fillRoundRect(0,0,getWidth(),getHeight(),8,8);
                super.paintComponent(g);
            }
        };
        search.setOpaque(false);
        // Client property read by look-and-feels that support placeholder text; others ignore it.
        search.putClientProperty("JTextField.placeholderText", VJLang.t("home.search"));
        search.setFont(new Font("Arial",Font.PLAIN,13));
        search.setForeground(FG_PRIMARY); search.setCaretColor(ACCENT);
        search.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER,1), new EmptyBorder(6,12,6,12)));
        search.setPreferredSize(new Dimension(220,34));

        JButton newProjBtn=new JButton(VJLang.t("home.new")){
            @Override protected void paintComponent(Graphics g){
                Graphics2D g2=(Graphics2D)g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                GradientPaint gp=new GradientPaint(0,0,ACCENT,getWidth(),0,ACCENT2);
                g2.setPaint(gp); g2.fillRoundRect(0,0,getWidth(),getHeight(),8,8);
                g2.setColor(Color.WHITE); g2.setFont(getFont());
                FontMetrics fm=g2.getFontMetrics();
                g2.drawString(getText(),(getWidth()-fm.stringWidth(getText()))/2,(getHeight()+fm.getAscent()-fm.getDescent())/2);
            }
        };
        newProjBtn.setFont(new Font("Arial",Font.BOLD,13));
        newProjBtn.setForeground(Color.WHITE);
        newProjBtn.setContentAreaFilled(false); newProjBtn.setBorderPainted(false);
        newProjBtn.setFocusPainted(false);
        newProjBtn.setPreferredSize(new Dimension(150,34));
        newProjBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        newProjBtn.addActionListener(e -> createNewProject());

        topRight.add(search); topRight.add(newProjBtn);
        topBar.add(title,BorderLayout.WEST); topBar.add(topRight,BorderLayout.EAST);
        main.add(topBar,BorderLayout.NORTH);

        JPanel gridWrapper=new JPanel(new BorderLayout());
        gridWrapper.setBackground(BG_DARK);
        gridWrapper.setBorder(new EmptyBorder(0,24,24,24));
        // The grid is built while the field is still empty, so it first shows every recent
        // project.
        JPanel grid=buildProjectGrid(search);
        JScrollPane scroll=new JScrollPane(grid);
        scroll.setBorder(null); scroll.setBackground(BG_DARK);
        scroll.getViewport().setBackground(BG_DARK);
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        scroll.getHorizontalScrollBar().setVisible(false);
        gridWrapper.add(scroll,BorderLayout.CENTER);
        main.add(gridWrapper,BorderLayout.CENTER);

        // Insert and remove cover every typed or deleted character. changedUpdate reports
        // attribute changes only, which do not affect the filter.
        search.getDocument().addDocumentListener(new DocumentListener(){
            public void insertUpdate(DocumentEvent e){ refreshGrid(gridWrapper,search); }
            public void removeUpdate(DocumentEvent e){ refreshGrid(gridWrapper,search); }
            public void changedUpdate(DocumentEvent e){}
        });
        return main;
    }


    // ─────────────────────────────────────────────────────────────────────────
    //  EXTENSIONS AREA
    // ─────────────────────────────────────────────────────────────────────────
    private JPanel buildExtensionsArea() {
        // Same layout as the projects view, with an online-browser button and a local-install
        // button in place of the search field.
        JPanel main = new JPanel(new BorderLayout());
        main.setBackground(BG_DARK);

        // Top bar
        JPanel topBar = new JPanel(new BorderLayout());
        topBar.setBackground(BG_DARK);
        topBar.setBorder(new EmptyBorder(24, 32, 16, 32));

        JLabel title = new JLabel(VJLang.t("home.extensions"));
        title.setFont(new Font("Arial", Font.BOLD, 26));
        title.setForeground(FG_PRIMARY);

        JLabel subtitle = new JLabel(VJLang.t("home.ext.subtitle"));
        subtitle.setFont(new Font("Arial", Font.PLAIN, 12));
        subtitle.setForeground(FG_MUTED);

        JPanel titleCol = new JPanel();
        titleCol.setOpaque(false);
        titleCol.setLayout(new BoxLayout(titleCol, BoxLayout.Y_AXIS));
        titleCol.add(title);
        titleCol.add(Box.createVerticalStrut(4));
        titleCol.add(subtitle);

        JPanel topRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        topRight.setOpaque(false);

        JButton onlineBtn = gradientBtn(VJLang.t("home.ext.onlinebtn"), new Color(189,188,12), new Color(154,151,1));
        onlineBtn.setPreferredSize(new Dimension(210, 34));
        onlineBtn.addActionListener(e -> showOnlinePluginsDialog());
        topRight.add(onlineBtn);

        JButton loadBtn = gradientBtn(VJLang.t("home.ext.loadbtn"), ACCENT, ACCENT2);
        loadBtn.setPreferredSize(new Dimension(170, 34));
        loadBtn.addActionListener(e -> installPluginDialog());
        topRight.add(loadBtn);

        topBar.add(titleCol,  BorderLayout.WEST);
        topBar.add(topRight,  BorderLayout.EAST);
        main.add(topBar, BorderLayout.NORTH);

        // Grid
        JPanel gridWrapper = new JPanel(new BorderLayout());
        gridWrapper.setBackground(BG_DARK);
        gridWrapper.setBorder(new EmptyBorder(0, 24, 24, 24));
        gridWrapper.add(buildPluginGrid(), BorderLayout.CENTER);
        main.add(gridWrapper, BorderLayout.CENTER);

        return main;
    }

    /**
     * Lists installed plugins as a three-column grid of cards, or shows an icon and message when
     * the list is empty. The grid is placed NORTH so rows keep their preferred height instead of
     * stretching to fill the viewport.
     */
    private JScrollPane buildPluginGrid() {
        List<PluginInfo> plugins = PluginManager.listPlugins();

        JPanel outer = new JPanel(new BorderLayout());
        outer.setBackground(BG_DARK);

        if (plugins.isEmpty()) {
            JPanel empty = new JPanel();
            empty.setLayout(new BoxLayout(empty, BoxLayout.Y_AXIS));
            empty.setBackground(BG_DARK);

            JLabel emptyIcon = new JLabel("🔌", SwingConstants.CENTER);
            emptyIcon.setFont(new Font("Arial", Font.PLAIN, 64));
            emptyIcon.setForeground(FG_MUTED);
            emptyIcon.setAlignmentX(Component.CENTER_ALIGNMENT);

            JLabel emptyText = new JLabel(VJLang.t("home.ext.empty.title"));
            emptyText.setFont(new Font("Arial", Font.BOLD, 18));
            emptyText.setForeground(FG_SECONDARY);
            emptyText.setAlignmentX(Component.CENTER_ALIGNMENT);

            JLabel emptySubText = new JLabel(VJLang.t("home.ext.empty.subtitle"));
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
        } else {
            JPanel grid = new JPanel(new GridLayout(0, 3, 16, 16));
            grid.setBackground(BG_DARK);
            grid.setBorder(new EmptyBorder(8, 8, 8, 8));
            for (PluginInfo p : plugins) grid.add(buildPluginCard(p));
            // Pad the last row with empty cells so the cards keep their width
            int rem = plugins.size() % 3;
            // For example, 4 plugins give rem 1, so 2 transparent spacers are added and the grid
            // has 6 cells in two rows.
            if (rem != 0) for (int i = 0; i < 3 - rem; i++) { JPanel sp = new JPanel(); sp.setOpaque(false); grid.add(sp); }
            outer.add(grid, BorderLayout.NORTH);
        }

        JScrollPane scroll = new JScrollPane(outer);
        scroll.setBorder(null);
        scroll.setBackground(BG_DARK);
        scroll.getViewport().setBackground(BG_DARK);
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        scroll.getHorizontalScrollBar().setVisible(false);
        return scroll;
    }

    private JPanel buildPluginCard(PluginInfo plugin) {
        // Colour comes from the id's hash; an invalid plugin is always drawn red.
        int colorIdx = Math.abs(plugin.id.hashCode()) % PROJECT_COLORS.length;
        Color projColor = plugin.valid ? PROJECT_COLORS[colorIdx] : RED;
        BufferedImage iconImg = null;
        if (plugin.iconFile != null) {
            // An unreadable icon file leaves iconImg null, which falls back to the drawn tile.
            try { iconImg = ImageIO.read(plugin.iconFile); } catch (Exception ignored) {}
        }
        final BufferedImage finalIcon = iconImg;

        // One-element holder. The anonymous panel's listener cannot name the variable it is being
        // assigned to, so the panel is stored here after construction and the click handler reads
        // it back.
        final JPanel[] cardRef = new JPanel[1];
        JPanel card = new JPanel() {
            boolean hovered = false;
            {
                addMouseListener(new MouseAdapter() {
                    public void mouseEntered(MouseEvent e) { hovered = true;  repaint(); }
                    public void mouseExited (MouseEvent e) { hovered = false; repaint(); }
                    public void mouseClicked(MouseEvent e) {
                        JPanel self = cardRef[0];
                        // The popup is built anew on each click, so its toggle label reflects
                        // plugin.enabled as held in this PluginInfo at click time.
                        if (self != null) showPluginPopup(plugin).show(self, e.getX(), e.getY());
                    }
                });
            }
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(hovered ? BG_CARD_HVR : BG_CARD);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14);
                g2.setColor(hovered ? new Color(projColor.getRed(), projColor.getGreen(), projColor.getBlue(), 120) : BORDER);
                g2.setStroke(new BasicStroke(1.5f));
                g2.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, 14, 14);
                g2.setStroke(new BasicStroke(1f));

                int iconSize = 48, iconX = 18, iconY = 18;
                if (finalIcon != null) {
                    g2.setClip(new RoundRectangle2D.Float(iconX, iconY, iconSize, iconSize, 12, 12));
                    g2.drawImage(finalIcon, iconX, iconY, iconSize, iconSize, null);
                    g2.setClip(null);
                } else {
                    GradientPaint gp = new GradientPaint(iconX, iconY, projColor, iconX+iconSize, iconY+iconSize, projColor.darker());
                    g2.setPaint(gp);
                    g2.fillRoundRect(iconX, iconY, iconSize, iconSize, 12, 12);
                    g2.setColor(new Color(255,255,255,220));
                    g2.setFont(new Font("Arial", Font.BOLD, 20));
                    FontMetrics fm = g2.getFontMetrics();
                    String glyph = "🔌";
                    g2.drawString(glyph, iconX+(iconSize-fm.stringWidth(glyph))/2, iconY+(iconSize+fm.getAscent()-fm.getDescent())/2);
                }

                g2.setFont(new Font("Arial", Font.BOLD, 15));
                g2.setColor(FG_PRIMARY);
                FontMetrics fm = g2.getFontMetrics();
                String name = plugin.name == null ? plugin.id : plugin.name;
                // One fixed cut when the name is wider than the space right of the icon: the last
                // three characters are replaced by '...'. For example, a 20-character name shows
                // its first 17 characters plus the dots.
                if (fm.stringWidth(name) > getWidth() - iconSize - iconX - 20)
                    name = name.substring(0, Math.max(0, name.length() - 3)) + "...";
                g2.drawString(name, iconX + iconSize + 14, iconY + 20);

                g2.setFont(new Font("Arial", Font.PLAIN, 11));
                // Status colour is red when invalid, green when enabled and muted when disabled;
                // the status text follows the same three cases.
                g2.setColor(plugin.valid ? (plugin.enabled ? GREEN : FG_MUTED) : RED);
                String status = !plugin.valid ? VJLang.t("home.ext.invalid")
                              : plugin.enabled ? VJLang.t("home.ext.enabled") : VJLang.t("home.ext.disabled");
                g2.drawString(status, iconX + iconSize + 14, iconY + 38);

                g2.setColor(BORDER);
                g2.drawLine(16, iconY + iconSize + 14, getWidth() - 16, iconY + iconSize + 14);

                g2.setFont(new Font("Arial", Font.PLAIN, 11));
                g2.setColor(FG_SECONDARY);
                // An invalid plugin shows its error message in place of the description; null
                // becomes empty text, which gives no lines.
                String desc = plugin.valid ? plugin.description : plugin.errorMessage;
                if (desc == null) desc = "";
                // Wrapped to the card's inner width and capped at two lines; any later lines are
                // dropped.
                List<String> lines = wrapText(desc, g2.getFontMetrics(), getWidth() - 32);
                int ly = iconY + iconSize + 32;
                for (int i = 0; i < Math.min(2, lines.size()); i++) {
                    g2.drawString(lines.get(i), 16, ly); ly += 15;
                }

                if (hovered) {
                    g2.setFont(new Font("Arial", Font.PLAIN, 10));
                    g2.setColor(new Color(projColor.getRed(), projColor.getGreen(), projColor.getBlue(), 200));
                    String hint = VJLang.t("home.ext.clickforoptions");
                    g2.drawString(hint, getWidth() - g2.getFontMetrics().stringWidth(hint) - 12, getHeight() - 12);
                }
            }
        };
        // Fills the holder that the click handler reads; a click arriving before this line would
        // find null and do nothing.
        cardRef[0] = card;
        card.setPreferredSize(new Dimension(0, 150));
        card.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        card.setOpaque(false);
        return card;
    }

    /**
     * Greedy word wrap. Words are added to the current line while it fits; a word that overflows
     * starts a new line, and a single word wider than maxWidth is kept whole. For example, 'alpha
     * beta gamma' where only two words fit gives ['alpha beta', 'gamma']. Empty or blank text
     * yields an empty list.
     */
    private List<String> wrapText(String text, FontMetrics fm, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String word : text.split("\\s+")) {
            String test = cur.isEmpty() ? word : cur + " " + word;
            if (fm.stringWidth(test) > maxWidth && !cur.isEmpty()) {
                lines.add(cur.toString()); cur = new StringBuilder(word);
            } else cur = new StringBuilder(test);
        }
        if (!cur.isEmpty()) lines.add(cur.toString());
        return lines;
    }

    /**
     * The enable/disable item appears only for valid plugins. Toggling and removing rebuild the
     * home window afterwards; opening the folder or the code does not.
     */
    private JPopupMenu showPluginPopup(PluginInfo plugin) {
        Color popBg = MainFrame.isDark ? new Color(37,36,35) : new Color(255,249,240);
        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(popBg);
        menu.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER, 1), new EmptyBorder(4, 0, 4, 0)));

        if (plugin.valid) {
            String toggleLbl = plugin.enabled ? VJLang.t("home.ext.menu.disable") : VJLang.t("home.ext.menu.enable");
            addPopupItem(menu, toggleLbl, plugin.enabled ? new Color(245,158,11) : GREEN, () -> {
                // Writes the flipped state; the rebuilt window reads it back through listPlugins.
                PluginManager.setEnabled(plugin.id, !plugin.enabled);
                refreshProjectDialog();
            });
            menu.addSeparator();
        }
        addPopupItem(menu, VJLang.t("home.ext.menu.openfolder"), FG_SECONDARY, () -> openInExplorerFile(plugin.folder));
        addPopupItem(menu, VJLang.t("home.ext.menu.editcode"), FG_SECONDARY, () -> editPluginCode(plugin));
        menu.addSeparator();
        addPopupItem(menu, VJLang.t("home.ext.menu.remove"), RED, () -> deletePluginDialog(plugin));
        return menu;
    }

    private void editPluginCode(PluginInfo plugin) {
        // Does nothing when the plugin has no code file or the file is gone. Otherwise the
        // desktop's default application for that file type opens it, and any failure is shown as
        // an error.
        if (plugin.jvlFile == null || !plugin.jvlFile.exists()) return;
        try { Desktop.getDesktop().open(plugin.jvlFile); }
        catch (Exception ex) { showModernError(VJLang.t("home.ext.error.title"), VJLang.t("home.ext.openfile.error") + ex.getMessage()); }
    }

    private void deletePluginDialog(PluginInfo plugin) {
        int choice = JOptionPane.showConfirmDialog(projectDialog,
            VJLang.t("home.ext.remove.confirm") + plugin.name + VJLang.t("home.ext.remove.confirm2"),
            VJLang.t("home.ext.remove.title"),
            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) return;
        // A failed delete is not reported; the rebuilt grid shows whatever listPlugins returns
        // afterwards.
        try { PluginManager.delete(plugin.id); } catch (IOException ignored) {}
        refreshProjectDialog();
    }

    private void installPluginDialog() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(VJLang.t("home.ext.filechooser.title"));
        // Both folders and files can be selected. The filter only hides non-zip files from view;
        // PluginManager.install decides what it accepts.
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fc.setFileFilter(new FileFilter() {
            public boolean accept(File f) { return f.isDirectory() || f.getName().toLowerCase().endsWith(".zip"); }
            public String getDescription() { return VJLang.t("home.ext.filechooser.desc"); }
        });
        if (fc.showOpenDialog(projectDialog) != JFileChooser.APPROVE_OPTION) return;
        try {
            PluginManager.install(fc.getSelectedFile());
            // The view is set to extensions so the new plugin is visible after the rebuild.
            homeView = "extensions";
            refreshProjectDialog();
        } catch (IOException ex) {
            showModernError(VJLang.t("home.ext.install.error.title"), ex.getMessage());
        }
    }

    // ── Online plugin browser (extension registry) ───────────────────────────
    private void showOnlinePluginsDialog() {
        // Returns at once when NetGuard.check is false. The dialog is modal, so the fetch thread
        // is started before setVisible, which blocks until the dialog closes; results reach the
        // list through invokeLater.
        if (!NetGuard.check(projectDialog)) return;
        JDialog dialog = new JDialog(projectDialog, VJLang.t("home.ext.online.title"), true);
        dialog.setSize(560, 480);
        dialog.setLocationRelativeTo(projectDialog);

        JTextField search = new JTextField();
        JPanel top = new JPanel(new BorderLayout(8, 0));
        top.setBorder(new EmptyBorder(10, 10, 6, 10));
        top.add(new JLabel(VJLang.t("home.ext.online.search")), BorderLayout.WEST);
        top.add(search, BorderLayout.CENTER);

        JPanel listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        JScrollPane scroll = new JScrollPane(listPanel);
        scroll.setBorder(new EmptyBorder(0, 10, 10, 10));

        JLabel status = new JLabel(VJLang.t("home.ext.online.loading"));
        status.setBorder(new EmptyBorder(20, 10, 20, 10));
        listPanel.add(status);

        dialog.setLayout(new BorderLayout());
        dialog.add(top, BorderLayout.NORTH);
        dialog.add(scroll, BorderLayout.CENTER);

        // Filled by the fetch thread and then read by rebuild on the EDT. Until it is filled,
        // typing in the search box shows the no-results label.
        List<Map<String, Object>> allPlugins = new ArrayList<>();

        Runnable rebuild = () -> {
            listPanel.removeAll();
            // Case-insensitive substring filter on name or description; an empty filter shows
            // every entry.
            String filter = search.getText().trim().toLowerCase();
            boolean any = false;
            for (Map<String, Object> p : allPlugins) {
                String name = String.valueOf(p.getOrDefault("name", ""));
                String desc = String.valueOf(p.getOrDefault("description", ""));
                if (!filter.isEmpty() && !name.toLowerCase().contains(filter) && !desc.toLowerCase().contains(filter)) continue;
                any = true;
                listPanel.add(buildOnlinePluginRow(p, dialog));
                listPanel.add(Box.createVerticalStrut(6));
            }
            if (!any) {
                JLabel none = new JLabel(VJLang.t("home.ext.online.noresults"));
                none.setBorder(new EmptyBorder(20, 10, 20, 10));
                listPanel.add(none);
            }
            listPanel.revalidate();
            listPanel.repaint();
        };
        search.getDocument().addDocumentListener(docListenerSimple(rebuild));

        new Thread(() -> {
            try {
                // The list endpoint's 'data' array is read item by item as maps. Any IOException
                // replaces the list with an error label.
                Map<String, Object> resp = HttpJson.get(net.VJSite.PLUGINS_API + "?action=list");
                for (Object o : CollabJson.asList(resp.get("data"))) allPlugins.add(CollabJson.asMap(o));
                SwingUtilities.invokeLater(rebuild);
            } catch (IOException ex) {
                SwingUtilities.invokeLater(() -> {
                    listPanel.removeAll();
                    JLabel err = new JLabel(VJLang.t("home.ext.online.error") + ex.getMessage());
                    err.setBorder(new EmptyBorder(20, 10, 20, 10));
                    listPanel.add(err);
                    listPanel.revalidate();
                    listPanel.repaint();
                });
            }
        }, "vj-online-plugins-fetch").start();

        dialog.setVisible(true);
    }

    private JPanel buildOnlinePluginRow(Map<String, Object> p, JDialog owner) {
        String id      = String.valueOf(p.getOrDefault("id", ""));
        // Missing keys fall back to empty text, and a missing name falls back to the id.
        // String.valueOf turns a JSON null value into the text 'null'.
        String name    = String.valueOf(p.getOrDefault("name", id));
        String desc    = String.valueOf(p.getOrDefault("description", ""));
        String version = String.valueOf(p.getOrDefault("version", ""));
        String downloadUrl = String.valueOf(p.getOrDefault("downloadUrl", ""));

        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER, 1), new EmptyBorder(10, 12, 10, 12)));
        row.setBackground(BG_CARD);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 70));

        JPanel textCol = new JPanel();
        textCol.setOpaque(false);
        textCol.setLayout(new BoxLayout(textCol, BoxLayout.Y_AXIS));
        JLabel nameLbl = new JLabel(name + (version.isEmpty() ? "" : "  v" + version));
        nameLbl.setFont(new Font("Arial", Font.BOLD, 14)); nameLbl.setForeground(FG_PRIMARY);
        // HTML with a fixed body width makes the label wrap the description at about 320 px
        // instead of growing into one long line.
        JLabel descLbl = new JLabel("<html><body style='width: 320px'>" + desc + "</body></html>");
        descLbl.setFont(new Font("Arial", Font.PLAIN, 11)); descLbl.setForeground(FG_MUTED);
        textCol.add(nameLbl); textCol.add(descLbl);
        row.add(textCol, BorderLayout.CENTER);

        // A plugin counts as installed when a folder named by its id exists under the plugins
        // root.
        boolean alreadyInstalled = new File(PluginManager.pluginsRoot(), id).exists();
        JButton installBtn = gradientBtn(alreadyInstalled ? VJLang.t("home.ext.online.installed") : VJLang.t("home.ext.online.install"), alreadyInstalled ? FG_MUTED : GREEN, alreadyInstalled ? FG_MUTED : GREEN.darker());
        // The install button is enabled only for a plugin not yet present that has a download URL.
        installBtn.setEnabled(!alreadyInstalled && !downloadUrl.isBlank());
        installBtn.setPreferredSize(new Dimension(110, 30));
        // Download and install run off the EDT. On success the browser closes and the home window
        // is rebuilt on the extensions view; on failure the button is re-enabled with its original
        // label and the error is shown.
        installBtn.addActionListener(e -> {
            installBtn.setEnabled(false);
            installBtn.setText(VJLang.t("home.ext.online.installing"));
            new Thread(() -> {
                try {
                    PluginManager.installFromUrl(downloadUrl, id);
                    SwingUtilities.invokeLater(() -> {
                        owner.dispose();
                        homeView = "extensions";
                        refreshProjectDialog();
                    });
                } catch (IOException ex) {
                    SwingUtilities.invokeLater(() -> {
                        installBtn.setEnabled(true);
                        installBtn.setText(VJLang.t("home.ext.online.install"));
                        showModernError(VJLang.t("home.ext.install.error.title"), ex.getMessage());
                    });
                }
            }, "vj-plugin-install-" + id).start();
        });
        row.add(installBtn, BorderLayout.EAST);
        return row;
    }


    //========== Document listener helper ==========
    private DocumentListener docListenerSimple(Runnable r) {
        // Unlike the search field in the projects view, this listener also runs on changedUpdate,
        // so rebuild runs for attribute changes too.
        return new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { r.run(); }
            public void removeUpdate(DocumentEvent e) { r.run(); }
            public void changedUpdate(DocumentEvent e) { r.run(); }
        };
    }

    //========== ACCOUNT area ==========
    /**
     * Shows the current login state (signed-in / signed-out / offline) and offers the
     * appropriate sign-in / sign-out button.
     */
    private JPanel buildAccountArea() {
        // Shows one of three states, in priority order: offline mode, a stored sign-in token, or
        // signed out. Each button acts and then rebuilds the home window so the card redraws in
        // its new state.
        JPanel main = new JPanel(new BorderLayout());
        main.setBackground(BG_DARK);

        JPanel topBar = new JPanel(new BorderLayout());
        topBar.setBackground(BG_DARK);
        topBar.setBorder(new EmptyBorder(24, 32, 16, 32));
        JLabel title = new JLabel(VJLang.t("home.account"));
        title.setFont(new Font("Arial", Font.BOLD, 26));
        title.setForeground(FG_PRIMARY);
        topBar.add(title, BorderLayout.WEST);
        main.add(topBar, BorderLayout.NORTH);

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(BG_DARK);
        content.setBorder(new EmptyBorder(0, 32, 32, 32));

        JPanel card = new JPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBackground(BG_CARD);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER, 1),
                new EmptyBorder(20, 24, 20, 24)
        ));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(480, 260));

        if (OfflineMode.isOffline()) {
            JLabel offLbl = new JLabel(VJLang.t("home.account.offline"));
            offLbl.setFont(new Font("Arial", Font.BOLD, 15));
            offLbl.setForeground(new Color(245, 158, 11)); // amber
            card.add(offLbl);
            card.add(Box.createVerticalStrut(10));
            JButton retryBtn = gradientBtn(VJLang.t("home.account.retryonline"),
                    ACCENT, ACCENT2);
            retryBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
            retryBtn.setPreferredSize(new Dimension(220, 34));
            retryBtn.addActionListener(e -> {
                // Checks real connectivity before leaving offline mode; if the machine is still
                // offline, the flag stays set and an error is shown.
                if (!InternetCheck.isOnline()) { showModernError(VJLang.t("net.offline.title"), VJLang.t("net.offline.message")); return; }
                OfflineMode.set(false);
                refreshProjectDialog();
            });
            card.add(retryBtn);
        } else if (VJAccountLogin.hasStoredToken()) {
            String uname = VJAccountLogin.lastKnownUsername();
            // An empty stored username shows as '?'.
            JLabel connLbl = new JLabel("\ud83d\udc64 " + VJLang.t("home.account.connectedas")
                    + " " + (uname.isEmpty() ? "?" : uname));
            connLbl.setFont(new Font("Arial", Font.BOLD, 16));
            connLbl.setForeground(FG_PRIMARY);
            connLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
            JLabel siteLbl = new JLabel(VJLang.t("home.account.manageonsite"));
            siteLbl.setFont(new Font("Arial", Font.PLAIN, 12));
            siteLbl.setForeground(FG_MUTED);
            siteLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
            card.add(connLbl);
            card.add(Box.createVerticalStrut(6));
            card.add(siteLbl);
            card.add(Box.createVerticalStrut(16));
            JButton signOutBtn = gradientBtn(VJLang.t("home.account.signout"),
                    RED, RED.darker());
            signOutBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
            signOutBtn.setPreferredSize(new Dimension(160, 34));
            signOutBtn.addActionListener(e -> {
                int r = JOptionPane.showConfirmDialog(projectDialog,
                        VJLang.t("home.account.signout.confirm"),
                        VJLang.t("home.account.signout"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (r != JOptionPane.YES_OPTION) return;
                VJAccountLogin.clearToken();
                refreshProjectDialog();
            });
            card.add(signOutBtn);
        } else {
            // Not signed in
            JLabel notConn = new JLabel(VJLang.t("home.account.notsignedin"));
            notConn.setFont(new Font("Arial", Font.BOLD, 15));
            notConn.setForeground(FG_PRIMARY);
            notConn.setAlignmentX(Component.LEFT_ALIGNMENT);
            card.add(notConn);
            card.add(Box.createVerticalStrut(14));
            JButton signInBtn = gradientBtn(VJLang.t("login.gate.login"),
                    ACCENT, ACCENT2);
            signInBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
            signInBtn.setPreferredSize(new Dimension(200, 34));
            signInBtn.addActionListener(e -> {
                if (!InternetCheck.isOnline()) {
                    showModernError(VJLang.t("net.offline.title"), VJLang.t("net.offline.message"));
                    return;
                }
                // Disabled while the browser sign-in runs on its own thread, so a second click
                // cannot start another; loginViaBrowser is passed 180. The button is re-enabled on
                // both outcomes, and only a non-null result rebuilds the home window.
                signInBtn.setEnabled(false);
                new Thread(() -> {
                    try {
                        // Browser-based sign-in
                        java.util.Map<String, Object> data =
                                VJAccountLogin.loginViaBrowser(180);
                        SwingUtilities.invokeLater(() -> {
                            signInBtn.setEnabled(true);
                            if (data != null) refreshProjectDialog();
                        });
                    } catch (java.io.IOException ex) {
                        SwingUtilities.invokeLater(() -> {
                            signInBtn.setEnabled(true);
                            showModernError(VJLang.t("login.error.title"),
                                    VJLang.t("login.error.message") + ex.getMessage());
                        });
                    }
                }, "vj-account-signin-home").start();
            });
            card.add(signInBtn);
        }

        content.add(card);
        main.add(content, BorderLayout.CENTER);
        return main;
    }

    //========== TEAM area ==========
    /**
     * Lets the user create or join a team and shows the current team state.
     */
    private JPanel buildTeamArea() {
        // Builds an action card with create and join buttons, and a status card filled
        // asynchronously. Only create passes a refresh callback; join leaves the window as it is.
        JPanel main = new JPanel(new BorderLayout());
        main.setBackground(BG_DARK);

        JPanel topBar = new JPanel(new BorderLayout());
        topBar.setBackground(BG_DARK);
        topBar.setBorder(new EmptyBorder(24, 32, 16, 32));
        JLabel title = new JLabel(VJLang.t("home.team"));
        title.setFont(new Font("Arial", Font.BOLD, 26));
        title.setForeground(FG_PRIMARY);
        topBar.add(title, BorderLayout.WEST);
        main.add(topBar, BorderLayout.NORTH);

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(BG_DARK);
        content.setBorder(new EmptyBorder(0, 32, 32, 32));

        // Action card: Create / Join
        JPanel actionsCard = new JPanel();
        actionsCard.setLayout(new BoxLayout(actionsCard, BoxLayout.Y_AXIS));
        actionsCard.setBackground(BG_CARD);
        actionsCard.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER, 1),
                new EmptyBorder(20, 24, 20, 24)));
        actionsCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        actionsCard.setMaximumSize(new Dimension(480, 220));

        JLabel lede = new JLabel(VJLang.t("team.lede"));
        lede.setFont(new Font("Arial", Font.PLAIN, 12));
        lede.setForeground(FG_MUTED);
        lede.setAlignmentX(Component.LEFT_ALIGNMENT);
        actionsCard.add(lede);
        actionsCard.add(Box.createVerticalStrut(16));

        JButton createBtn = gradientBtn(VJLang.t("team.create.btn"), ACCENT, ACCENT2);
        createBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        createBtn.setPreferredSize(new Dimension(220, 34));
        createBtn.addActionListener(e -> TeamDialogs.showCreateTeam(mainFrame, this::refreshProjectDialog));
        actionsCard.add(createBtn);

        actionsCard.add(Box.createVerticalStrut(10));

        JButton joinBtn = new JButton(VJLang.t("team.join.btn"));
        joinBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        joinBtn.setPreferredSize(new Dimension(220, 34));
        joinBtn.addActionListener(e -> TeamDialogs.showJoinTeam(projectDialog, mainFrame));
        actionsCard.add(joinBtn);

        content.add(actionsCard);
        content.add(Box.createVerticalStrut(20));

        // Status card: show existing team (if any)
        JPanel statusCard = new JPanel();
        statusCard.setLayout(new BoxLayout(statusCard, BoxLayout.Y_AXIS));
        statusCard.setBackground(BG_CARD);
        statusCard.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER, 1),
                new EmptyBorder(20, 24, 20, 24)));
        statusCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        statusCard.setMaximumSize(new Dimension(480, 220));

        // The status comes from, in order: offline mode, a missing token, else a background fetch
        // whose result replaces the loading label on the EDT.
        if (OfflineMode.isOffline()) {
            JLabel needLogin = new JLabel(VJLang.t("team.status.offline"));
            needLogin.setFont(new Font("Arial", Font.PLAIN, 12));
            needLogin.setForeground(FG_MUTED);
            needLogin.setAlignmentX(Component.LEFT_ALIGNMENT);
            statusCard.add(needLogin);
        } else if (!VJAccountLogin.hasStoredToken()) {
            JLabel needLogin = new JLabel(VJLang.t("team.status.needlogin"));
            needLogin.setFont(new Font("Arial", Font.PLAIN, 12));
            needLogin.setForeground(FG_MUTED);
            needLogin.setAlignmentX(Component.LEFT_ALIGNMENT);
            statusCard.add(needLogin);
        } else {
            JLabel loadingLbl = new JLabel(VJLang.t("team.status.loading"));
            loadingLbl.setFont(new Font("Arial", Font.PLAIN, 13));
            loadingLbl.setForeground(FG_MUTED);
            loadingLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
            statusCard.add(loadingLbl);
            new Thread(() -> {
                java.util.Map<String, Object> team = TeamDialogs.fetchMyTeam();
                SwingUtilities.invokeLater(() -> {
                    statusCard.removeAll();
                    // A null result shows the none message; the card is cleared first in every
                    // case.
                    if (team == null) {
                        JLabel noneLbl = new JLabel(VJLang.t("team.status.none"));
                        noneLbl.setFont(new Font("Arial", Font.PLAIN, 13));
                        noneLbl.setForeground(FG_MUTED);
                        noneLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                        statusCard.add(noneLbl);
                    } else {
                        String name = String.valueOf(team.getOrDefault("name", "?"));
                        String status = String.valueOf(team.getOrDefault("status", "pending"));
                        Object suspended = team.get("suspended");
                        JLabel nameLbl = new JLabel(VJLang.t("team.status.mine") + name);
                        nameLbl.setFont(new Font("Arial", Font.BOLD, 16));
                        nameLbl.setForeground(FG_PRIMARY);
                        nameLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                        statusCard.add(nameLbl);
                        statusCard.add(Box.createVerticalStrut(8));
                        // Any non-null 'suspended' value takes precedence over status. Otherwise
                        // 'active' and 'rejected' get their own lines, and every other status,
                        // including a missing one, shows as pending.
                        if (suspended != null) {
                            JLabel susLbl = new JLabel(VJLang.t("team.status.suspended"));
                            susLbl.setFont(new Font("Arial", Font.PLAIN, 13));
                            susLbl.setForeground(new Color(239, 68, 68));
                            susLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                            statusCard.add(susLbl);
                            JLabel hintLbl = new JLabel(VJLang.t("team.status.suspended.hint"));
                            hintLbl.setFont(new Font("Arial", Font.PLAIN, 11));
                            hintLbl.setForeground(FG_MUTED);
                            hintLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                            statusCard.add(hintLbl);
                        } else if ("active".equals(status)) {
                            Object ip = team.get("hostIp");
                            Object port = team.get("hostPort");
                            // Host and port are concatenated as found; a missing key prints as
                            // 'null'.
                            JLabel activeLbl = new JLabel(VJLang.t("team.status.active") + ip + ":" + port);
                            activeLbl.setFont(new Font("Arial", Font.PLAIN, 13));
                            activeLbl.setForeground(new Color(34, 197, 94));
                            activeLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                            statusCard.add(activeLbl);
                            JLabel hintLbl = new JLabel(VJLang.t("team.status.active.hint"));
                            hintLbl.setFont(new Font("Arial", Font.PLAIN, 11));
                            hintLbl.setForeground(FG_MUTED);
                            hintLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                            statusCard.add(hintLbl);
                        } else if ("rejected".equals(status)) {
                            JLabel rejLbl = new JLabel(VJLang.t("team.status.rejected"));
                            rejLbl.setFont(new Font("Arial", Font.PLAIN, 13));
                            rejLbl.setForeground(new Color(239, 68, 68));
                            rejLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                            statusCard.add(rejLbl);
                        } else {
                            JLabel pendingLbl = new JLabel(VJLang.t("team.status.pending"));
                            pendingLbl.setFont(new Font("Arial", Font.PLAIN, 13));
                            pendingLbl.setForeground(new Color(245, 158, 11));
                            pendingLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                            statusCard.add(pendingLbl);
                            JLabel hintLbl = new JLabel(VJLang.t("team.status.pending.hint"));
                            hintLbl.setFont(new Font("Arial", Font.PLAIN, 11));
                            hintLbl.setForeground(FG_MUTED);
                            hintLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                            statusCard.add(hintLbl);
                        }
                    }
                    statusCard.revalidate();
                    statusCard.repaint();
                });
            }, "vj-team-status").start();
        }
        content.add(statusCard);

        main.add(content, BorderLayout.CENTER);
        return main;
    }

    //========== SERVERS area ==========
    private JPanel buildServerArea() {
        // Title and two actions, create a server and add a saved connection, over a grid of saved
        // servers.
        JPanel main = new JPanel(new BorderLayout());
        main.setBackground(BG_DARK);

        // Top bar
        JPanel topBar = new JPanel(new BorderLayout());
        topBar.setBackground(BG_DARK);
        topBar.setBorder(new EmptyBorder(24, 32, 16, 32));
        JLabel title = new JLabel(VJLang.t("home.srv.title"));
        title.setFont(new Font("Arial", Font.BOLD, 26));
        title.setForeground(FG_PRIMARY);
        JLabel subtitle = new JLabel(VJLang.t("home.srv.subtitle"));
        subtitle.setFont(new Font("Arial", Font.PLAIN, 12));
        subtitle.setForeground(FG_MUTED);

        JPanel titleCol = new JPanel();
        titleCol.setOpaque(false);
        titleCol.setLayout(new BoxLayout(titleCol, BoxLayout.Y_AXIS));
        titleCol.add(title);
        titleCol.add(Box.createVerticalStrut(4));
        titleCol.add(subtitle);
        topBar.add(titleCol, BorderLayout.WEST);

        JPanel topRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        topRight.setOpaque(false);

        JButton createBtn = gradientBtn(VJLang.t("home.srv.createbtn"),
                new Color(189, 188, 12), new Color(154, 151, 1));
        createBtn.setPreferredSize(new Dimension(190, 34));
        createBtn.addActionListener(e -> showCreateServerDialog());

        JButton addBtn = gradientBtn(VJLang.t("home.srv.addbtn"), ACCENT, ACCENT2);
        addBtn.setPreferredSize(new Dimension(170, 34));
        addBtn.addActionListener(e -> showAddServerDialog());

        topRight.add(createBtn);
        topRight.add(addBtn);
        topBar.add(topRight, BorderLayout.EAST);

        main.add(topBar, BorderLayout.NORTH);

        // Grid of saved servers
        JPanel gridWrapper = new JPanel(new BorderLayout());
        gridWrapper.setBackground(BG_DARK);
        gridWrapper.setBorder(new EmptyBorder(0, 24, 24, 24));
        gridWrapper.add(buildServerGrid(), BorderLayout.CENTER);
        main.add(gridWrapper, BorderLayout.CENTER);

        return main;
    }

    /** Builds the grid of saved server cards. Empty state shown when no servers are saved. */
    private JScrollPane buildServerGrid() {
        // Read from SavedServersStore on every build, so additions and removals appear after each
        // rebuild.
        java.util.List<SavedServersStore.SavedServer> servers = SavedServersStore.load();

        JPanel outer = new JPanel(new BorderLayout());
        outer.setBackground(BG_DARK);

        if (servers.isEmpty()) {
            JPanel empty = new JPanel();
            empty.setLayout(new BoxLayout(empty, BoxLayout.Y_AXIS));
            empty.setBackground(BG_DARK);
            JLabel emptyIcon = new JLabel("\ud83c\udf10", SwingConstants.CENTER);
            emptyIcon.setFont(new Font("Arial", Font.PLAIN, 64));
            emptyIcon.setForeground(FG_MUTED);
            emptyIcon.setAlignmentX(Component.CENTER_ALIGNMENT);
            JLabel emptyText = new JLabel(VJLang.t("home.srv.empty.title"));
            emptyText.setFont(new Font("Arial", Font.BOLD, 18));
            emptyText.setForeground(FG_SECONDARY);
            emptyText.setAlignmentX(Component.CENTER_ALIGNMENT);
            JLabel emptySubText = new JLabel(VJLang.t("home.srv.empty.subtitle"));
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
        } else {
            JPanel grid = new JPanel(new GridLayout(0, 3, 16, 16));
            grid.setBackground(BG_DARK);
            grid.setBorder(new EmptyBorder(8, 8, 8, 8));
            for (SavedServersStore.SavedServer s : servers) {
                grid.add(buildServerCard(s));
            }
            // Same last-row padding as the plugin grid; for example, 5 servers leave rem 2, so one
            // spacer is added.
            int rem = servers.size() % 3;
            if (rem != 0) {
                for (int i = 0; i < 3 - rem; i++) {
                    JPanel sp = new JPanel();
                    sp.setOpaque(false);
                    grid.add(sp);
                }
            }
            outer.add(grid, BorderLayout.NORTH);
        }

        JScrollPane scroll = new JScrollPane(outer);
        scroll.setBorder(null);
        scroll.setBackground(BG_DARK);
        scroll.getViewport().setBackground(BG_DARK);
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        scroll.getHorizontalScrollBar().setVisible(false);
        return scroll;
    }

    private JPanel buildServerCard(SavedServersStore.SavedServer s) {
        // Colour comes from the hash of name, host and port joined as text; for example, name 'a',
        // host 'h' and port 1 hash the text 'ah1'.
        int colorIdx = Math.abs((s.name + s.host + s.port).hashCode()) % PROJECT_COLORS.length;
        Color projColor = PROJECT_COLORS[colorIdx];

        JPanel card = new JPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBackground(BG_CARD);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER, 1),
                new EmptyBorder(14, 16, 14, 16)
        ));
        card.setPreferredSize(new Dimension(0, 150));

        JLabel iconLbl = new JLabel("\ud83c\udf10");
        iconLbl.setFont(new Font("Arial", Font.PLAIN, 28));
        iconLbl.setForeground(projColor);

        JLabel nameLbl = new JLabel(s.name);
        nameLbl.setFont(new Font("Arial", Font.BOLD, 15));
        nameLbl.setForeground(FG_PRIMARY);
        nameLbl.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel addrLbl = new JLabel(s.host + ":" + s.port);
        addrLbl.setFont(new Font("Monospaced", Font.PLAIN, 11));
        addrLbl.setForeground(FG_SECONDARY);
        addrLbl.setAlignmentX(Component.LEFT_ALIGNMENT);

        // A long folder is shortened by shortenPath, and a missing folder shows an em dash.
        JLabel folderLbl = new JLabel(VJLang.t("home.srv.folder.label") + shortenPath(s.folder));
        folderLbl.setFont(new Font("Arial", Font.PLAIN, 11));
        folderLbl.setForeground(FG_MUTED);
        folderLbl.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel headerRow = new JPanel(new BorderLayout(10, 0));
        headerRow.setOpaque(false);
        headerRow.add(iconLbl, BorderLayout.WEST);
        JPanel textCol = new JPanel();
        textCol.setOpaque(false);
        textCol.setLayout(new BoxLayout(textCol, BoxLayout.Y_AXIS));
        textCol.add(nameLbl);
        textCol.add(addrLbl);
        headerRow.add(textCol, BorderLayout.CENTER);
        headerRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        headerRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

        // Buttons row: Join + Delete
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        btnRow.setOpaque(false);
        btnRow.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton joinBtn = gradientBtn(VJLang.t("home.srv.join"), GREEN, GREEN.darker());
        joinBtn.setPreferredSize(new Dimension(90, 28));
        joinBtn.addActionListener(e -> joinSavedServer(s));

        JButton delBtn = gradientBtn(VJLang.t("home.srv.delete"), RED, RED.darker());
        delBtn.setPreferredSize(new Dimension(90, 28));
        delBtn.addActionListener(e -> deleteSavedServerDialog(s));

        btnRow.add(joinBtn);
        btnRow.add(delBtn);

        card.add(headerRow);
        card.add(Box.createVerticalStrut(8));
        card.add(folderLbl);
        card.add(Box.createVerticalGlue());
        card.add(btnRow);
        return card;
    }


    // Keeps the last 37 characters of long paths, prefixed with an ellipsis
    private String shortenPath(String path) {
        // Null or empty gives an em dash, and up to 40 characters are returned whole. For example,
        // a 50-character path becomes an ellipsis plus its last 37 characters, 38 in all.
        if (path == null || path.isEmpty()) return "\u2014";
        if (path.length() <= 40) return path;
        return "\u2026" + path.substring(path.length() - 37);
    }

    // джойн сохранённый
    private void joinSavedServer(SavedServersStore.SavedServer s) {
        // Returns when NetGuard.check is false. mkdirs recreates the saved folder if it was
        // removed since saving; the join and its username come from the collab layer.
        if (!NetGuard.check(projectDialog)) return;
        File folder = new File(s.folder);
        folder.mkdirs();
        mainFrame.getCollab().joinServer(s.host, s.port, CollabHomeDialog.lastUsernamePublic(), folder);
    }

    private void deleteSavedServerDialog(SavedServersStore.SavedServer s) {
        // Only a Yes answer removes the entry, after which the home window is rebuilt.
        int r = JOptionPane.showConfirmDialog(projectDialog,
                VJLang.t("home.srv.delete.confirm") + s.name + VJLang.t("home.srv.delete.confirm2"),
                VJLang.t("home.srv.delete.title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (r != JOptionPane.YES_OPTION) return;
        SavedServersStore.remove(s);
        refreshProjectDialog();
    }

    //добавить подключение
    private void showAddServerDialog() {
        // A form inside a confirm dialog. The folder is chosen with a separate chooser, and
        // folderHolder is a one-element array so the button's lambda can store the choice.
        // Pressing OK without a folder shows an error and saves nothing.
        JTextField nameField = new JTextField();
        JTextField hostField = new JTextField("localhost");
        JTextField portField = new JTextField("5599");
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
        if (folderHolder[0] == null) {
            showModernError(VJLang.t("home.srv.add.title"), VJLang.t("home.srv.add.missingfolder"));
            return;
        }
        String name = nameField.getText().trim();
        // A blank name falls back to the trimmed host; for example, name '' and host ' localhost '
        // save the name 'localhost'.
        if (name.isEmpty()) name = hostField.getText().trim();
        // Port text that cannot be parsed gives 5599, the field's initial value; for example, '
        // 7000 ' gives 7000 and 'abc' gives 5599.
        int port = parseIntSafe(portField.getText(), 5599);

        SavedServersStore.add(new SavedServersStore.SavedServer(
                name, hostField.getText().trim(), port, folderHolder[0].getAbsolutePath()));
        refreshProjectDialog();
    }

    // создать сервер
    private void showCreateServerDialog() {
        // Returns when NetGuard.check is false. The username shown read-only is the last one
        // stored by the collaboration dialog, and the same value is passed on when creating.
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
        JLabel uLbl = new JLabel("\ud83d\udc64 " + CollabHomeDialog.lastUsernamePublic());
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
        // Fallbacks match the fields' initial texts: 5599 for the port and 8 for the user limit.
        int maxUsers = parseIntSafe(maxField.getText(), 8);

        // delega la creazione del server al collab del MainFrame
        mainFrame.getCollab().createServerFromHome(folderHolder[0], username, port, maxUsers);
    }

    /**
     * Label on top, with the field filling the rest.
     */
    private JPanel labeled(String label, JComponent field) {
        JPanel p = new JPanel(new BorderLayout(0, 2));
        p.setOpaque(false);
        JLabel l = new JLabel(label);
        l.setFont(new Font("Arial", Font.PLAIN, 12));
        l.setForeground(FG_SECONDARY);
        p.add(l, BorderLayout.NORTH);
        p.add(field, BorderLayout.CENTER);
        return p;
    }

    private int parseIntSafe(String s, int fallback) {
        // Any exception, including a null string, yields the fallback. No range check is made, so
        // 0 or negative text passes through as given.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return fallback; }
    }



    //Project grid, recent, templates
    private void refreshGrid(JPanel wrapper, JTextField search) {
        // Deferred with invokeLater, so the rebuild runs after the document event that triggered
        // it. The whole scroll pane is replaced, which resets the scroll position to the top.
        SwingUtilities.invokeLater(() -> {
            JPanel newGrid = buildProjectGrid(search);
            JScrollPane newScroll = new JScrollPane(newGrid);
            newScroll.setBorder(null);
            newScroll.setBackground(BG_DARK);
            newScroll.getViewport().setBackground(BG_DARK);
            newScroll.getVerticalScrollBar().setUnitIncrement(20);
            newScroll.getHorizontalScrollBar().setVisible(false);
            wrapper.removeAll();
            wrapper.add(newScroll, BorderLayout.CENTER);
            wrapper.revalidate();
            wrapper.repaint();
        });
    }

    private JPanel buildProjectGrid(JTextField search) {
        // Starts from the stored list, already limited to existing folders, then keeps names
        // containing the filter. For example, filter 'ga' keeps 'MyGame' and drops 'Editor'. Only
        // the folder name is matched, not the full path.
        List<File> projects = loadRecentProjects();
        String filter = search != null ? search.getText().trim().toLowerCase() : "";
        if (!filter.isEmpty()) {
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
            // With a filter, the empty message repeats the filter text; without one, it is the
            // plain empty-list text.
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
            // Early return, so the empty state gets no grid and no spacers.
            return outer;
        }

        JPanel grid = new JPanel(new GridLayout(0, 3, 16, 16));
        grid.setBackground(BG_DARK);
        grid.setBorder(new javax.swing.border.EmptyBorder(8, 8, 8, 8));

        for (File project : projects) {
            grid.add(buildProjectCard(project));
        }
        int rem = projects.size() % 3;
        if (rem != 0) {
            for (int i = 0; i < 3 - rem; i++) {
                JPanel sp = new JPanel(); sp.setOpaque(false); grid.add(sp);
            }
        }

        outer.add(grid, BorderLayout.NORTH);
        return outer;
    }


    private void showRecentProjects() {
        // Shows at most the five newest entries, listed by folder name only. The chosen name is
        // matched back to the first of those five with that name.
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
        String chosen = (String) JOptionPane.showInputDialog(
            projectDialog, "Recent projects:", "Recent",
            JOptionPane.PLAIN_MESSAGE, null, names, names[0]);
        if (chosen == null) return;
        for (File f : recent) {
            if (f.getName().equals(chosen)) { loadProjectIntoIDE(f); return; }
        }
    }

    private void showTemplatesDialog() {
        // The first two names set project.yml's rendering type, and the last picks the three-file
        // example; createProjectFromTemplate and writeTemplateFiles test these strings by prefix.
        String[] templates = {"Empty 2D Project", "Empty 3D Project (Beta)", "Text Editor Example (2D)"};
        String chosen = (String) JOptionPane.showInputDialog(
            projectDialog, "Choose a template:", "Templates",
            JOptionPane.PLAIN_MESSAGE, null, templates, templates[0]);
        if (chosen == null) return;
        createProjectFromTemplate(chosen);
    }

    private void createProjectFromTemplate(String template) {
        // A cancelled or blank name aborts. The trimmed name becomes the folder name and is
        // written into project.yml.
        String name = showModernInput("New Project", "Project name:", "MyProject");
        if (name == null || name.trim().isEmpty()) return;
        name = name.trim();

        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Choose a location for \"" + name + "\"");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(projectDialog) != JFileChooser.APPROVE_OPTION) return;

        File location = fc.getSelectedFile();
        File projectLocation = new File(location, name);
        // Refuses an existing folder of that name rather than writing into it.
        if (projectLocation.exists()) {
            showModernError("Project already exists!",
                "A project named \"" + name + "\" already exists in that location.");
            return;
        }

        try {
            // mkdirs results are not checked; a folder that could not be made surfaces as the
            // IOException from the first file write.
            File jvlDir = new File(projectLocation, "main/jvl");
            jvlDir.mkdirs();
            new File(projectLocation, "main/resources").mkdirs();
            // Only names starting with 'Empty 3D' give 3d; the other two templates are 2d.
            String rendering = template.startsWith("Empty 3D") ? "3d" : "2d";
            writeTemplateFiles(jvlDir, template, name);

            File ymlFile = new File(projectLocation, "project.yml");
            // PrintWriter(File) creates or truncates project.yml, and the template records
            // jvl.Main as the main class.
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

            // loadProjectIntoIDE also adds the folder to the recent list, so it ends up at the top
            // either way.
            addToRecent(projectLocation);
            loadProjectIntoIDE(projectLocation);

        } catch (IOException ex) {
            showModernError("Error creating project", ex.getMessage());
        }
    }

    /**
     * The Text Editor template writes three classes; any other template writes Main.jvl and
     * Program.jvl, with a beta warning line in Main only for the 3D template. projectName is
     * inserted into a string literal of Main.jvl exactly as given.
     */
    private void writeTemplateFiles(File jvlDir, String template, String projectName) throws IOException {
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

    /**
     * Creates or truncates f; its parent folder must already exist.
     */
    private void writeFile(File f, String content) throws IOException {
        // UTF-8 esplicito invece della codifica di default della piattaforma
        try (PrintWriter w = new PrintWriter(
                new java.io.OutputStreamWriter(
                        new java.io.FileOutputStream(f), "UTF-8"))) {
            w.print(content);
        }
    }


	// =========================================================================
	// PROJECT CARD
	// =========================================================================

	/**
	 * Builds a card panel for a single recent project.
	 */
	private JPanel buildProjectCard(File project) {
		// Load once — used for icon and footer
		ProjectConfig cfg = null;
		// Any failure loading project.yml leaves cfg null. The card then shows the plain 'Project'
		// label and no author line.
		try {
			cfg = ProjectConfig.load(project);
		} catch (Exception ignored) {
		}
		final ProjectConfig finalCfg = cfg;

		// Pick accent color based on project name hash
		int colorIdx = Math.abs(project.getName().hashCode()) % PROJECT_COLORS.length;
		// The colour comes from the folder name's hash, so renaming a project can change its
		// colour.
		Color projColor = PROJECT_COLORS[colorIdx];

		// ── Custom icon (project_icon.png) ───────────────────────────────
		File iconFile = new File(project, "project_icon.png");
		BufferedImage iconImg = null;
		// A custom icon is read once per card build; a file ImageIO cannot decode gives null and
		// falls back to the letter tile.
		if (iconFile.exists()) {
			try {
				iconImg = ImageIO.read(iconFile);
			} catch (Exception ignored) {
			}
		}
		final BufferedImage finalIcon = iconImg;

		final JPanel[] cardRef = new JPanel[1];
		JPanel card = new JPanel() {
			boolean hovered = false;

			{
				addMouseListener(new MouseAdapter() {
					@Override
					public void mouseEntered(MouseEvent e) {
						hovered = true;
						repaint();
					}

					@Override
					public void mouseExited(MouseEvent e) {
						hovered = false;
						repaint();
					}

					@Override
					public void mouseClicked(MouseEvent e) {
						JPanel self = cardRef[0];
						// A left double-click opens the project, a left single click shows the
						// options popup at the pointer, and a right click shows the same menu.
						if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
							loadProjectIntoIDE(project);
						} else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
							if (self != null)
								showProjectOptions(e, project, self);
						} else if (SwingUtilities.isRightMouseButton(e)) {
							showProjectContextMenu(e, project);
						}
					}
				});
			}

			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				// Card background
				g2.setColor(hovered ? BG_CARD_HVR : BG_CARD);
				g2.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14);

				// Border, tinted with the project color while hovered
				g2.setColor(
						hovered ? new Color(projColor.getRed(), projColor.getGreen(), projColor.getBlue(), 120)
								: BORDER);
				g2.setStroke(new BasicStroke(1.5f));
				g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
				g2.setStroke(new BasicStroke(1f));

				// ── Icon box (project icon if available, else color + letter) ───
				int iconSize = 52;
				int iconX = 20;
				int iconY = 20;

				if (finalIcon != null) {
					// Custom image icon, clipped to rounded square
					g2.setClip(new RoundRectangle2D.Float(iconX, iconY, iconSize, iconSize, 12, 12));
					g2.drawImage(finalIcon, iconX, iconY, iconSize, iconSize, null);
					g2.setClip(null);
				} else {
					// Fallback: color box + first letter
					GradientPaint gp = new GradientPaint(iconX, iconY, projColor, iconX + iconSize, iconY + iconSize,
							projColor.darker());
					g2.setPaint(gp);
					g2.fillRoundRect(iconX, iconY, iconSize, iconSize, 12, 12);

					g2.setColor(new Color(255, 255, 255, 200));
					g2.setFont(new Font("Arial", Font.BOLD, 24));
					FontMetrics fm = g2.getFontMetrics();
					// An empty folder name, as for a filesystem root, shows '?'.
					String letter = project.getName().isEmpty() ? "?"
							: String.valueOf(project.getName().charAt(0)).toUpperCase();
					g2.drawString(letter, iconX + (iconSize - fm.stringWidth(letter)) / 2,
							iconY + (iconSize + fm.getAscent() - fm.getDescent()) / 2);
				}

				// ── Project name ─────────────────────────────────────────
				g2.setFont(new Font("Arial", Font.BOLD, 15));
				g2.setColor(FG_PRIMARY);
				FontMetrics fm = g2.getFontMetrics();
				String name = project.getName();
				if (fm.stringWidth(name) > getWidth() - iconSize - iconX - 20) {
					name = name.substring(0, Math.max(0, name.length() - 3)) + "...";
				}
				g2.drawString(name, iconX + iconSize + 14, iconY + 22);

				// ── Type + Mode badge ─────────────────────────────────────
				String type = "";
				// Badge priority is world map, then map3D (whose base label is read from disk on
				// every paint), then a valid config's rendering type and mode; otherwise the badge
				// reads 'Project'.
				if (finalCfg != null && finalCfg.isWorldMap())
					type = "WORLD MAP · 3D";
				else if (finalCfg != null && finalCfg.isMap3D())
					type = Map3DLang.f("recent.type", Map3DProject.readBase(project).label().toUpperCase(Locale.ROOT));
				else if (finalCfg != null && finalCfg.isValid())
					type = finalCfg.getRenderingType().toUpperCase() + " · " + (finalCfg.isBlockMode() ? "Blocks" : "Code");

				g2.setFont(new Font("Arial", Font.PLAIN, 11));
				g2.setColor(FG_MUTED);
				g2.drawString(type.isEmpty() ? "Project" : type, iconX + iconSize + 14, iconY + 40);

				// ── Divider ───────────────────────────────────────────────
				g2.setColor(BORDER);
				g2.drawLine(16, iconY + iconSize + 16, getWidth() - 16, iconY + iconSize + 16);

				// ── Path ─────────────────────────────────────────────────
				g2.setFont(new Font("Monospaced", Font.PLAIN, 10));
				g2.setColor(FG_MUTED);
				String path = project.getAbsolutePath();
				FontMetrics pmf = g2.getFontMetrics();
				// Trims from the front until the ellipsis plus the remaining text fits, or until
				// only 4 characters are left. A path twice the available width loses roughly its
				// first half, so the folder name at the end stays visible.
				if (pmf.stringWidth(path) > getWidth() - 32) {
					while (pmf.stringWidth("…" + path) > getWidth() - 32 && path.length() > 4)
						path = path.substring(1);
					path = "…" + path;
				}
				g2.drawString(path, 16, iconY + iconSize + 36);

				// ── Footer: author ────────────────────────────────────────
				if (finalCfg != null && finalCfg.isValid() && finalCfg.getAuthor() != null) {
					// The author line needs a valid config and a non-null author.
					g2.setFont(new Font("Arial", Font.PLAIN, 11));
					g2.setColor(FG_SECONDARY);
					g2.drawString(VJLang.t("home.by") + " " + finalCfg.getAuthor(), 16, getHeight() - 16);
				}

				// Hint text while hovered
				if (hovered) {
					g2.setFont(new Font("Arial", Font.PLAIN, 10));
					g2.setColor(new Color(projColor.getRed(), projColor.getGreen(), projColor.getBlue(), 200));
					String hint = VJLang.t("home.hint");
					// The hint is right-aligned on the same baseline as the author line.
					g2.drawString(hint, getWidth() - g2.getFontMetrics().stringWidth(hint) - 12, getHeight() - 16);
				}
			}
		};

		cardRef[0] = card;
		// Height is fixed at 160; the width comes from the three-column GridLayout.
		card.setPreferredSize(new Dimension(0, 160));
		card.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		card.setOpaque(false);
		return card;
	}

	// ── Context-menu: left-click shows popup ─────────────────────────────────
	private void showProjectOptions(MouseEvent e, File project, JPanel card) {
		// Shown on the card at the click point. The right-click variant anchors on the event
		// source, which is the same card since the listener sits on it.
		buildProjectPopup(project).show(card, e.getX(), e.getY());
	}

	private void showProjectContextMenu(MouseEvent e, File project) {
		buildProjectPopup(project).show((Component) e.getSource(), e.getX(), e.getY());
	}

	/**
	 * Items are open, explorer, rename, settings, icon, and two removal actions. 'Remove from
	 * list' only edits the recent list, while 'Delete Project' removes the folder from disk.
	 */
	private JPopupMenu buildProjectPopup(File project) {
		Color popBg = MainFrame.isDark ? new Color(37, 36, 35) : new Color(255, 249, 240);
		JPopupMenu menu = new JPopupMenu();
		menu.setBackground(popBg);
		menu.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER, 1),
				new EmptyBorder(4, 0, 4, 0)));

		addPopupItem(menu, "▶  Open Project", new Color(245, 185, 95), () -> loadProjectIntoIDE(project));
		addPopupItem(menu, "📁  Open in Explorer", FG_SECONDARY, () -> openInExplorerFile(project));
		menu.addSeparator();
		addPopupItem(menu, "✏  Rename", new Color(245, 158, 11), () -> renameProjectDialog(project));
		addPopupItem(menu, "⚙  Edit Settings", FG_SECONDARY, () -> editProjectSettings(project));
		addPopupItem(menu, "🖼  Change Icon", FG_SECONDARY, () -> changeProjectIcon(project));
		menu.addSeparator();
		addPopupItem(menu, "✕  Remove from list", new Color(239, 68, 68), () -> removeFromRecent(project));
		addPopupItem(menu, "🗑  Delete Project", new Color(239, 68, 68), () -> deleteProjectDialog(project));
		return menu;
	}

	/**
	 * Builds a styled item that runs its action when chosen; the background matches the popup's
	 * own.
	 */
	private void addPopupItem(JPopupMenu menu, String text, Color fg, Runnable action) {
		Color popBg = MainFrame.isDark ? new Color(37, 36, 35) : new Color(255, 249, 240);
		JMenuItem item = new JMenuItem(text);
		item.setBackground(popBg);
		item.setForeground(fg);
		item.setFont(new Font("Arial", Font.PLAIN, 13));
		item.setBorder(new EmptyBorder(6, 16, 6, 32));
		item.addActionListener(e -> action.run());
		menu.add(item);
	}

	// =========================================================================
	// NEW PROJECT CREATION
	// =========================================================================

	private void createNewProject() {
		// The dialog is modal, so setVisible returns only when it closes, and its public fields
		// then hold the answers. The project-type flags are checked in a fixed order, and the
		// first true one wins.
		ModernNewProjectDialog dlg = new ModernNewProjectDialog(projectDialog);
		dlg.setVisible(true);

		if (!dlg.confirmed)
			return;

		// The project folder is the chosen location plus the project name.
		File projectLocation = new File(dlg.location, dlg.projectName);

		if (projectLocation.exists()) {
			showModernError("Project already exists!",
					"A project named \"" + dlg.projectName + "\" already exists in that location.");
			return;
		}

		// Minecraft project
		if (dlg.minecraftProject) {
			createNewMinecraftProject(dlg, projectLocation);
			return;
		}

		// World map project
		if (dlg.worldMapProject) {
			createNewWorldMapProject(dlg, projectLocation);
			return;
		}

		// Map3D project
		if (dlg.map3dProject) {
			createNewMap3DProject(dlg, projectLocation);
			return;
		}

		// Standard projects get main/jvl containing Main.jvl and Program.jvl, plus main/resources.
		try {
			// Create project structure
			new File(projectLocation, "main/jvl").mkdirs();
			new File(projectLocation, "main/resources").mkdirs();

			File mainFile = new File(projectLocation, "main/jvl/Main.jvl");
			try (PrintWriter w = new PrintWriter(mainFile)) {
				w.println("class Main {");
				w.println();
				w.println("    void Main(String[] args) {");
				// The project name is inserted into a string literal without escaping.
				w.println("        System.print(\"Hello, " + dlg.projectName + "!\");");
				w.println("        Program();");
				w.println("    }");
				w.println();
				w.println("}");
			}

			File programFile = new File(projectLocation, "main/jvl/Program.jvl");
			try (PrintWriter w = new PrintWriter(programFile)) {
				w.println("class Program {");
				w.println();
				w.println("    void start() {");
				w.println("        System.print(\"Program\");");
				w.println("    }");
				w.println();
				w.println("}");
			}

			File ymlFile = new File(projectLocation, "project.yml");
			try (PrintWriter w = new PrintWriter(ymlFile)) {
				w.println("project: " + dlg.projectName);
				w.println("version: 1.0");
				// An empty author is written as 'me'.
				w.println("author: " + (dlg.author.isEmpty() ? "me" : dlg.author));
				w.println("description: " + dlg.description);
				w.println("main: main.jvl.Main"); // entry point
				w.println("mode: " + dlg.editingMode); // editing mode
				w.println("java_version: " + dlg.javaVersion); // Java version
				// java_home is written only when the dialog supplied a path.
				if (dlg.javaHomePath != null && !dlg.javaHomePath.isEmpty())
					w.println("java_home: " + dlg.javaHomePath); // custom JDK path
				w.println("rendering:");
				w.println("  type: " + dlg.renderingType);
			}

			// Rewrite project.yml with the complete schema including plugins
			try (PrintWriter w = new PrintWriter(ymlFile)) {
				w.println("project: " + dlg.projectName);
				w.println("version: 1.0");
				w.println("author: " + (dlg.author.isEmpty() ? "me" : dlg.author));
				w.println("description: " + dlg.description);
				w.println("main: jvl.Main");
				w.println("mode: " + dlg.editingMode);
				w.println("java_version: " + dlg.javaVersion);
				if (dlg.javaHomePath != null && !dlg.javaHomePath.isEmpty())
					w.println("java_home: " + dlg.javaHomePath);
				w.println("rendering:");
				w.println("  type: " + dlg.renderingType);
				// The plugins list is written only when at least one plugin was chosen, as one '
				// - id' line each.
				if (dlg.selectedPlugins != null && !dlg.selectedPlugins.isEmpty()) {
					w.println("plugins:");
					for (String pid : dlg.selectedPlugins)
						w.println("  - " + pid);
				}
			}

			// Copy selected plugins into plugins/ folder
			if (dlg.selectedPlugins != null) {
				for (String pid : dlg.selectedPlugins) {
					// Each chosen plugin is copied into plugins/<id>; a copy that fails is skipped
					// and creation continues.
					try {
						PluginManager.copyInto(pid, new File(projectLocation, "plugins/" + pid));
					} catch (IOException ignored) {
					}
				}
			}

			// Copy icon into project dir as fixed name
			if (dlg.iconFile != null && dlg.iconFile.exists()) {
				// The icon is stored under the fixed name that buildProjectCard looks for.
				Files.copy(dlg.iconFile.toPath(), new File(projectLocation, "project_icon.png").toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			}

			// Same finish as the other creators: add to the recent list, then open.
			addToRecent(projectLocation);
			loadProjectIntoIDE(projectLocation);

		} catch (IOException ex) {
			showModernError("Error creating project", ex.getMessage());
		}
	}

	// =========================================================================
	// Create a new World Map project from the IDE
	// =========================================================================
	private void createNewWorldMapProject(ModernNewProjectDialog dlg, File projectLocation) {
		try {
			// The factory lays out the world-map project; only the icon copy and the open are done
			// here.
			WorldMapProjectFactory.create(projectLocation, dlg.projectName, dlg.author, dlg.description,
					dlg.worldMapScale);
			if (dlg.iconFile != null && dlg.iconFile.exists())
				Files.copy(dlg.iconFile.toPath(), new File(projectLocation, "project_icon.png").toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			addToRecent(projectLocation);
			loadProjectIntoIDE(projectLocation);
		} catch (IOException ex) {
			showModernError("Error creating project", ex.getMessage());
		}
	}

	// =========================================================================
	// Create a new Map3D project from the IDE
	// =========================================================================
	private void createNewMap3DProject(ModernNewProjectDialog dlg, File projectLocation) {
		try {
			// The factory writes the map3D layout from the chosen base, base source and terrain.
			Map3DProjectFactory.create(projectLocation, dlg.projectName, dlg.author, dlg.description,
					dlg.map3dBase, dlg.map3dBaseSource, dlg.map3dTerrain);
			if (dlg.iconFile != null && dlg.iconFile.exists())
				Files.copy(dlg.iconFile.toPath(), new File(projectLocation, "project_icon.png").toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			addToRecent(projectLocation);
			loadProjectIntoIDE(projectLocation);
		} catch (IOException ex) {
			showModernError("Error creating project", ex.getMessage());
		}
	}

	// =========================================================================
	// Crea un progetto Minecraft
	// =========================================================================
	private void createNewMinecraftProject(ModernNewProjectDialog dlg, File projectLocation) {
		// Plugin-jar project: creates main/jvl, main/resources, target and libs, writes an
		// annotated sample Main.jvl, then writes project.yml with a type line and an api/version
		// block.
		try {
			// Cartelle: main/jvl, main/resources, target, libs
			File jvlDir = new File(projectLocation, "main/jvl");
			jvlDir.mkdirs();
			new File(projectLocation, "main/resources").mkdirs();
			new File(projectLocation, "target").mkdirs();
			new File(projectLocation, "libs").mkdirs();

			// Main di esempio
			File mainFile = new File(jvlDir, "Main.jvl");
			String author = dlg.author.isEmpty() ? "me" : dlg.author;
			try (PrintWriter w = new PrintWriter(mainFile)) {
				// The sample handlers use annotations such as @WhenStart and @onCommand; the
				// project name goes into the log strings unescaped.
				w.println("// " + dlg.projectName + " — Minecraft plugin (" + dlg.mcApi + " " + dlg.mcVersion + ")");
				w.println("// Documentazione eventi/API: vedi la guida \"Minecraft Development\" nell'IDE.");
				w.println();
				w.println("@WhenStart");
				w.println("void start(){");
				w.println("    log.info(\"" + dlg.projectName + " abilitato!\");");
				w.println("}");
				w.println();
				w.println("@onDestroy");
				w.println("void stop(){");
				w.println("    log.info(\"" + dlg.projectName + " disabilitato.\");");
				w.println("}");
				w.println();
				w.println("@onPlayerJoin");
				w.println("void join(player){");
				w.println("    player.message(\"&aBenvenuto, \" + player.name + \"!\");");
				w.println("}");
				w.println();
				w.println("@onCommand(\"heal\")");
				w.println("void heal(player){");
				w.println("    player.heal();");
				w.println("    player.message(\"&aSei stato curato.\");");
				w.println("}");
			}

			// project.yml
			File ymlFile = new File(projectLocation, "project.yml");
			try (PrintWriter w = new PrintWriter(ymlFile)) {
				w.println("project: " + dlg.projectName);
				w.println("version: 1.0");
				w.println("author: " + author);
				w.println("description: " + dlg.description);
				w.println();
				w.println("type: minecraft-plugin");
				w.println();
				w.println("minecraft:");
				w.println("  api: " + dlg.mcApi);
				w.println("  version: " + dlg.mcVersion);
				w.println();
				w.println("main: main.jvl.Main");
				// The Java version is fixed at 21 for this project type.
				w.println("java_version: 21");
			}

			if (dlg.iconFile != null && dlg.iconFile.exists()) {
				Files.copy(dlg.iconFile.toPath(), new File(projectLocation, "project_icon.png").toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			}

			addToRecent(projectLocation);
			loadProjectIntoIDE(projectLocation);
		} catch (IOException ex) {
			showModernError("Error creating project", ex.getMessage());
		}
	}

	// =========================================================================
	// PROJECT QUICK ACTIONS
	// =========================================================================

	private void renameProjectDialog(File project) {
		// A cancelled or blank name aborts. The folder is renamed within its parent; on success
		// the old path is removed from the recent list before the new one is added, so the renamed
		// project lands at the top.
		String newName = showModernInput("Rename Project", "New name:", project.getName());
		if (newName == null || newName.trim().isEmpty())
			return;
		File renamed = new File(project.getParentFile(), newName.trim());
		if (project.renameTo(renamed)) {
			removeFromRecent(project);
			addToRecent(renamed);
			refreshProjectDialog();
		} else {
			// File.renameTo reports failure only as false, so no reason is available to show.
			showModernError("Rename failed", "Could not rename the project folder.");
		}
	}


    // ════════════════════════════════════════════════════════════════════════
    // EDIT PROJECT SETTINGS
    // ════════════════════════════════════════════════════════════════════════

    private void editProjectSettings(File project) {
        // Modal editor for name, author, main class and Java version. Save rewrites project.yml in
        // the format of the project's kind: map3D through Map3DProject, world map with its own
        // keys, otherwise the standard keys plus every other key found in the old file.
        ProjectConfig cfg = ProjectConfig.load(project);
        if (cfg == null) return;

        JDialog dlg = new JDialog(projectDialog, "Project Settings — " + project.getName(), true);
        dlg.setSize(480, 340);
        dlg.setLocationRelativeTo(projectDialog);
        dlg.getContentPane().setBackground(BG_CARD);

        JPanel form = new JPanel(new GridLayout(0, 2, 10, 10));
        form.setBackground(BG_CARD);
        form.setBorder(new EmptyBorder(20, 24, 12, 24));

        Color fBg = MainFrame.isDark ? new Color(43, 42, 41) : new Color(248, 241, 230);

        JTextField nameF    = settingsField(cfg.getProject(),     fBg, FG_PRIMARY);
        JTextField authorF  = settingsField(cfg.getAuthor(),      fBg, FG_PRIMARY);
        JTextField mainF    = settingsField(cfg.getMainClass(),   fBg, FG_PRIMARY);
        JTextField javaVF    = settingsField(cfg.getJavaVersion(),  fBg, FG_PRIMARY);

        form.add(settingsLabel("Name:"));    form.add(nameF);
        form.add(settingsLabel("Author:"));  form.add(authorF);
        form.add(settingsLabel("Main class:")); form.add(mainF);
        form.add(settingsLabel("Java ver:")); form.add(javaVF);

        JButton save = gradientBtn("Save", ACCENT, ACCENT2);
        save.addActionListener(e -> {
            File ymlFile = new File(project, "project.yml");
            // I progetti Map3D salvano project.yml tramite Map3DProject.writeProjectYml.
            if (cfg.isMap3D()) {
                // Map3D write errors are swallowed; the dialog closes and the home window rebuilds
                // either way. The main-class and Java-version fields are not written for this
                // kind.
                try {
                    Map3DProject.writeProjectYml(project,
                            nameF.getText().trim(), cfg.getVersion(),
                            authorF.getText().trim(), cfg.getDescription(),
                            Map3DProject.readBase(project));
                } catch (Exception ignored) {}
                dlg.dispose(); refreshProjectDialog(); return;
            }
            // From here project.yml is rewritten; the keys not printed below are read first and
            // appended, so a Minecraft project keeps its type, minecraft: block and the rest.
            String kept = ProjectConfig.otherKeys(ymlFile, "project", "version", "author", "main",
                    "mode", "java_version", "java_home", "rendering");
            // Opening the writer truncates project.yml, which is why the other keys were read into
            // kept beforehand.
            try (PrintWriter w = new PrintWriter(ymlFile)) {
                // The world-map format keeps version and description from the loaded config; main,
                // mode and Java fields are not written.
                if (cfg.isWorldMap()) {
                    // Salva project.yml nel formato WorldMap
                    w.println("project: "     + nameF.getText().trim());
                    w.println("version: "     + cfg.getVersion());
                    w.println("author: "      + authorF.getText().trim());
                    w.println("description: " + (cfg.getDescription() == null ? "" : cfg.getDescription()));
                    w.println();
                    w.println("type: world-map");
                    w.println();
                    w.println("worldmap:");
                    w.println("  world_file: world.json");
                    // Legge lo scale dal vecchio file
                    w.println("  scale: " + WorldMapProject.readScaleFromYml(project));
                    dlg.dispose();
                    refreshProjectDialog();
                    return;
                }
                // Formato standard Java
                w.println("project: "   + nameF.getText().trim());
                w.println("version: "   + cfg.getVersion());
                w.println("author: "    + authorF.getText().trim());
                w.println("main: "      + mainF.getText().trim());
                // Mode and rendering type come from the loaded config, so this dialog cannot
                // change them.
                w.println("mode: "      + (cfg.isBlockMode() ? "blocks" : "code"));
                w.println("java_version: " + javaVF.getText().trim());
                // java_home is carried over only when the old file had one.
                if (cfg.getJavaHome() != null)
                    w.println("java_home: " + cfg.getJavaHome());
                w.println("rendering:");
                w.println("  type: " + cfg.getRenderingType());
                // The kept keys go last, after the standard block.
                w.print(kept);
            } catch (Exception ex) { /* ignore */ }
            // Write errors are ignored; the dialog closes and the home window rebuilds regardless.
            dlg.dispose();
            refreshProjectDialog();
        });

        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 8));
        footer.setBackground(BG_CARD);
        footer.add(save);

        dlg.add(form,   BorderLayout.CENTER);
        dlg.add(footer, BorderLayout.SOUTH);
        dlg.setVisible(true);
    }

    /**
     * Copies the chosen file to project_icon.png byte for byte, so a JPEG keeps its format under a
     * .png name. ImageIO detects the format from content when the card reads it.
     */
    private void changeProjectIcon(File project) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Choose project icon (PNG/JPG)");
        fc.setFileFilter(new FileNameExtensionFilter("Images", "png", "jpg", "jpeg"));
        if (fc.showOpenDialog(projectDialog) == JFileChooser.APPROVE_OPTION) {
            try {
                Files.copy(fc.getSelectedFile().toPath(),
                           new File(project, "project_icon.png").toPath(),
                           StandardCopyOption.REPLACE_EXISTING);
                refreshProjectDialog();
            } catch (IOException ex) {
                showModernError("Error", "Could not copy icon: " + ex.getMessage());
            }
        }
    }

    private void deleteProjectDialog(File project) {
        // Only Yes proceeds. The folder and everything below it are removed, then the entry leaves
        // the recent list.
        int r = JOptionPane.showConfirmDialog(projectDialog,
                "Delete \"" + project.getName() + "\" from disk?\nThis cannot be undone.",
                "Delete Project", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (r != JOptionPane.YES_OPTION) return;
        // Best effort: File.delete results are ignored, so a file that cannot be deleted leaves
        // part of the tree behind.
        deleteRecursive(project);
        removeFromRecent(project);
        refreshProjectDialog();
    }

    /**
     * Does nothing while no home window exists; otherwise it rebuilds the window, which also hides
     * mainFrame.
     */
    private void refreshProjectDialog() {
        if (projectDialog != null) {
            projectDialog.dispose();
            showProjectSelection();
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // RECENT PROJECTS
    // ════════════════════════════════════════════════════════════════════════

    private List<File> loadRecentProjects() {
        List<File> list = new ArrayList<>();
        // Entries are split on newlines and trimmed. Paths that no longer exist or are not folders
        // are dropped from the result but stay in prefs until the next save. The returned
        // ArrayList is mutable, and callers edit it.
        String saved = prefs.get("recentProjects", "");
        if (!saved.isEmpty()) {
            for (String path : saved.split("\n")) {
                File f = new File(path.trim());
                if (f.exists() && f.isDirectory()) list.add(f);
            }
        }
        return list;
    }

    private void saveRecentProjects(List<File> list) {
        StringBuilder sb = new StringBuilder();
        // Each path is stored absolute and followed by a newline, including the last.
        for (File f : list) sb.append(f.getAbsolutePath()).append("\n");
        prefs.put("recentProjects", sb.toString());
    }

    private void addToRecent(File project) {
        List<File> list = loadRecentProjects();
        // Moves the project to the front: any equal entry is removed before it is reinserted at
        // index 0.
        list.removeIf(f -> f.equals(project));
        list.add(0, project);
        // Capped at 20; for example, a full 20-entry list plus a new project keeps the new one and
        // the 19 newest others.
        if (list.size() > 20) list = list.subList(0, 20);
        saveRecentProjects(list);
    }

    private void removeFromRecent(File project) {
        List<File> list = loadRecentProjects();
        list.removeIf(f -> f.equals(project));
        saveRecentProjects(list);
        // Rebuilds the home window after every removal, including the one inside
        // renameProjectDialog.
        refreshProjectDialog();
    }

    private void openProject() {
        JFileChooser fc = new JFileChooser();
        // Any folder can be picked. There is no project.yml check here; ProjectConfig.load decides
        // what the folder is.
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Select project folder");
        if (fc.showOpenDialog(projectDialog) == JFileChooser.APPROVE_OPTION) {
            addToRecent(fc.getSelectedFile());
            loadProjectIntoIDE(fc.getSelectedFile());
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // OPEN PROJECT (pubblico)
    // ════════════════════════════════════════════════════════════════════════

    /** Apre un progetto dato il suo File. */
    public void openProjectDirect(File selected) {
        // Public entry for opening a folder chosen elsewhere, with the same two steps as the
        // folder-chooser path.
        addToRecent(selected);
        loadProjectIntoIDE(selected);
    }

    // ════════════════════════════════════════════════════════════════════════
    // 3D EDITOR
    // ════════════════════════════════════════════════════════════════════════

    private void openMainFrame3D(File project) {
        // Built on the EDT. currentMainFrame3D is set before loadProject so the project's load
        // messages already route to the 3D console, and the collaboration layer is told which
        // editor is active. Closing the editor clears the field and returns to the home window.
        SwingUtilities.invokeLater(() -> {
            MainFrame3DEditor editor3D = new MainFrame3DEditor();
            editor3D.setMainFrame(mainFrame);
            currentMainFrame3D = editor3D;
            editor3D.loadProject(project);

            mainFrame.getCollab().setActive3DEditor(editor3D);

            editor3D.getConsole().logInfo(
                "⚠ Il motore 3D è ancora in sviluppo e non è completo al 100%: " +
                "alcune funzioni potrebbero mancare o non essere stabili.");

            editor3D.setOnCloseCallback(() -> {
                currentMainFrame3D = null;
                mainFrame.setVisible(true);
                showProjectSelection();
            });
        });
    }

    /**
     * Works out the class name and the Java file the block editor saves to, then opens the editor
     * on the EDT and records it for log routing; mainFrame is already hidden by the caller.
     */
    private void openBlockEditorForMain(File project, File mainFile) {
        // For example, "Game.java" or "Game.jvl" gives class name "Game". With no main file, the
        // name defaults to "Main".
        String className = mainFile != null
            ? mainFile.getName().replaceFirst("\\.[^.]+$", "")
            : "Main";
        // The blocks generate Java: a main that is not a .java file gets src/java/<Class>.java,
        // where the block editor saves and compiles.
        File target = mainFile != null && !mainFile.getName().endsWith(".java")
            ? new File(project, "src/java/" + className + ".java") : mainFile;
        // Opened later on the EDT, so currentBlockEditor stays null until the window exists;
        // messages logged in between go to the IDE console.
        SwingUtilities.invokeLater(() -> {
            BlockEditorWindow editor = new BlockEditorWindow(
                className, target, project, mainFrame);
            currentBlockEditor = editor;
            editor.logConsole("Block project opened: " + project.getName());
            // Uses windowClosed, not windowClosing, so the field is cleared and the home window
            // restored only after the editor has been disposed.
            editor.addWindowListener(new WindowAdapter() {
                @Override public void windowClosed(WindowEvent e) {
                    currentBlockEditor = null;
                    mainFrame.setVisible(true);
                    showProjectSelection();
                }
            });
            editor.setVisible(true);
        });

    }

    /**
     * Stops whatever the current run has: it kills the child process, stops the 3D window and
     * closes the 2D window. Each field is cleared so run()'s wait loop and isRunning see the stop.
     * With nothing running, it still logs the stop message and resets the button.
     */
    public void stopProject() {
        // Kill processo esterno
        if (runningProcess != null && runningProcess.isAlive()) {
            // destroyForcibly does not wait; run() collects the exit code with waitFor afterwards.
            runningProcess.destroyForcibly();
            runningProcess = null;
        }
        if (programFrame3D != null) {
            programFrame3D.stop();
            // Clearing the field makes run()'s later test programFrame3D == pf3d false, so that
            // test holds only when the 3D window closed some other way.
            programFrame3D = null;
        }
        // Chiude la ProgramFrame 2D, marcandola come uscita prima di dispose
        if (programFrame != null) {
            // Marked exited with -1 before closing. The field is cleared at once, so run()'s 2D
            // wait loop sees null and ends, while the dispose itself is queued on the EDT.
            programFrame.setExited(-1);
            ProgramFrame toClose = programFrame;
            programFrame = null;
            SwingUtilities.invokeLater(() -> {
                toClose.stopBackgroundWork();
                toClose.dispose();
            });
        }
        logInfo("Process stopped by user.");
        setStopState(false);
    }

    /**
     * Ferma i processi in corso e chiude l'applicazione.
     */
    private void exitApplication() {
        // Ferma processi in corso
        try {
            // Best effort: each stop step may throw, and any exception is ignored so System.exit
            // is always reached.
            if (runningProcess != null && runningProcess.isAlive())
                runningProcess.destroyForcibly();
            if (programFrame != null) {
                programFrame.forceStopAttachedProcess();
            }
            if (programFrame3D != null) programFrame3D.stop();
        } catch (Exception ignored) {}
        System.exit(0);
    }

    /**
     * True only while a child program process exists and is alive; compile steps and the plugin
     * build do not set runningProcess.
     */
    public boolean isRunning() { return runningProcess != null && runningProcess.isAlive(); }

    /**
     * Wrapper pubblico di runProjectImpl().
     */
    public void runProjectDirect() {
        // Skips runProject's error messages; runProjectImpl still returns quietly when there is no
        // valid project or a run is in progress.
        runProjectImpl();
    }

    public void runProject() {
        // With no project open, nothing happens; an invalid config or a live process is reported
        // as an error instead of starting a run.
        if (currentProject == null || currentConfig == null) return;
        if (!currentConfig.isValid()) {
            logError("Cannot run: " + currentConfig.getErrorMessage()); return;
        }
        if (isRunning()) { logError("A process is already running. Stop it first."); return; }
        runProjectImpl();
    }

    // Trova il binario Java o javac di un JDK specifico, o usa quello di sistema
    private String findJavac(String javaHome) {
        // Falls back to 'javac' on PATH when java_home is unset or has no bin/javac file.
        if (javaHome == null || javaHome.isEmpty()) return "javac";
        File f = new File(javaHome, "bin" + File.separator + "javac");
        return f.exists() ? f.getAbsolutePath() : "javac";
    }

    private String findJava(String javaHome) {
        if (javaHome == null || javaHome.isEmpty()) return "java";
        File f = new File(javaHome, "bin" + File.separator + "java");
        return f.exists() ? f.getAbsolutePath() : "java";
    }

    /**
     * Runs on the caller's thread and checks the preconditions again. It flushes unsaved editor
     * text to disk so the compile sees it, logs the start, then hands off to a new thread.
     */
    private void runProjectImpl() {
        if (currentProject == null || currentConfig == null || !currentConfig.isValid()) return;
        if (isRunning()) { logError("Already running."); return; }
        // Auto-salva tutte le modifiche pendenti degli editor 2D/3D aperti
        // prima di compilare, così si usa la versione aggiornata su disco.
        if (currentMainFrame3D != null) currentMainFrame3D.flushAllPendingSaves();
        if (mainFrame        != null) mainFrame.flushAllPendingSaves();
        logInfo("Compiling " + currentConfig.getProject() + " v" + currentConfig.getVersion() + "...");
        // Read here, before the thread starts, because runProject(String) clears runMainOverride
        // as soon as this call returns.
        String mainOverride = runMainOverride;
        new Thread(() -> run(mainOverride), "VJ-RunThread").start();
    }

    /**
     * Writes one runtime source into tmpDir under the given file name and adds its absolute path
     * to the javac argument list.
     */
    private void writeInjected(File tmpDir, String name, String source, List<String> list) throws IOException {
        File f = new File(tmpDir, name);
        try (PrintWriter pw = new PrintWriter(f)) { pw.print(source); }
        list.add(f.getAbsolutePath());
    }
    private void parseAndShowErrors(List<String> errorLines) {
        Pattern lp = Pattern.compile(":(\\d+):\\s*(error|warning):\\s*(.+)");
        List<ErrorHighlighter.ErrorInfo> errors = new ArrayList<>();
        for (String l : errorLines) {
            Matcher m = lp.matcher(l);
            if (m.find()) errors.add(new ErrorHighlighter.ErrorInfo(
                    Integer.parseInt(m.group(1)), m.group(3), m.group(2).equals("error")));
        }
        if (!errors.isEmpty())
            SwingUtilities.invokeLater(() -> { CodeEditor ed = mainFrame.getCodeEditor(); if (ed != null) ed.showErrors(errors); });
    }

    // ════════════════════════════════════════════════════════════════════════
    // UTILS
    // ════════════════════════════════════════════════════════════════════════

    private void findJavaFiles(File dir, List<String> out) {
        // Recursive and depth first; collects .java and .jvl files as absolute paths. listFiles
        // returns null for a non-folder or an I/O error, which ends that branch.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) { if (f.isDirectory()) findJavaFiles(f, out);
            String fn = f.getName(); if (fn.endsWith(".java") || fn.endsWith(".jvl")) out.add(f.getAbsolutePath()); }
    }
    /**
     * Deletes the files, then the folder itself; delete results are ignored.
     */
    private void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) { if (f.isDirectory()) deleteDir(f); else f.delete(); }
        dir.delete();
    }
    /**
     * Same walk as deleteDir, but the top may be a file or a folder.
     */
    private void deleteRecursive(File f) {
        if (f.isDirectory()) { File[] c = f.listFiles(); if (c != null) for (File ch : c) deleteRecursive(ch); }
        f.delete();
    }

    /**
     * Costruisce il classpath con tutti i JAR della cartella libs/,
     * esclusi quelli di sorgenti e javadoc.
     * Non fa assunzioni sulla lista di librerie richieste dal progetto.
     */
    private String buildLwjglClasspath() {
        // Resolved against the IDE's working directory. Every .jar there is included except names
        // containing 'sources' or 'javadoc'; finding none gives empty text, which callers drop
        // from the classpath.
        File libsDir = new File("libs");
        if (!libsDir.exists() || !libsDir.isDirectory()) return "";
        File[] jars = libsDir.listFiles(f -> {
            String n = f.getName();
            return n.endsWith(".jar") && !n.contains("sources") && !n.contains("javadoc");
        });
        if (jars == null || jars.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (File jar : jars) {
            if (sb.length() > 0) sb.append(File.pathSeparator);
            sb.append(jar.getAbsolutePath());
        }
        return sb.toString();
    }

    /**
     * Path of the installed JVL jar, or empty text when none is installed or the lookup throws
     * anything.
     */
    private String buildJvlClasspath() {
        try {
            File jar = JvlLauncher.installedJarFile();
            return (jar != null && jar.isFile()) ? jar.getAbsolutePath() : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * False unless a valid project is open, and block projects can always run. With no open file,
     * the main file must exist; with one, it must be the main file by canonical path or differ
     * only in a .java/.jvl extension. For example, open 'Game.java' and main 'Game.jvl' both
     * reduce to 'Game' and pass; a canonicalisation error gives false.
     */
    public boolean canRun(File currentOpenFile) {
        if (currentProject == null || currentConfig == null || !currentConfig.isValid()) return false;
        // I progetti a blocchi sono sempre eseguibili
        if (currentConfig.isBlockMode()) return true;
        if (currentOpenFile == null) {
            File mainFile = currentConfig.getMainFile(currentProject);
            return mainFile != null && mainFile.exists();
        }
        File mainFile = currentConfig.getMainFile(currentProject);
        if (mainFile == null) return false;
        try {
            String openPath = currentOpenFile.getCanonicalPath();
            String mainPath = mainFile.getCanonicalPath();
            // Confronto diretto
            if (openPath.equals(mainPath)) return true;
            // Accetta se differiscono solo per estensione (.java vs .jvl)
            String openNoExt = openPath.replaceAll("\\.(java|jvl)$", "");
            String mainNoExt = mainPath.replaceAll("\\.(java|jvl)$", "");
            return openNoExt.equals(mainNoExt);
        } catch (IOException e) { return false; }
    }

    public File getCurrentProject() { return currentProject; }
    public ProjectConfig getCurrentConfig() { return currentConfig; }

    public void reloadConfig() {
        if (currentProject != null) {
            // Re-reads project.yml and refreshes the run button; nothing happens with no project
            // open.
            currentConfig = ProjectConfig.load(currentProject);
            mainFrame.updateRunButton();
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // EXPLORER
    // ════════════════════════════════════════════════════════════════════════

    private void openInExplorerFile(File f) {
        try {
            // Picks the file opener by OS name: explorer.exe on Windows, open on macOS, xdg-open
            // elsewhere. Any launch failure is ignored.
            String os = System.getProperty("os.name").toLowerCase();
            if      (os.contains("win")) new ProcessBuilder("explorer.exe", f.getAbsolutePath()).start();
            else if (os.contains("mac")) new ProcessBuilder("open", f.getAbsolutePath()).start();
            else                         new ProcessBuilder("xdg-open", f.getAbsolutePath()).start();
        } catch (Exception e) { /* silently ignore if explorer not available */ }
    }

    // ════════════════════════════════════════════════════════════════════════
    // UI HELPERS
    // ════════════════════════════════════════════════════════════════════════

    private JLabel settingsLabel(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(FG_SECONDARY);
        l.setFont(new Font("Arial", Font.PLAIN, 12));
        return l;
    }

    private JTextField settingsField(String val, Color bg, Color fg) {
        // A null config value shows as an empty field.
        JTextField f = new JTextField(val != null ? val : "");
        f.setBackground(bg); f.setForeground(fg); f.setCaretColor(fg);
        f.setFont(new Font("Monospaced", Font.PLAIN, 12));
        f.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER), new EmptyBorder(4, 6, 4, 6)));
        return f;
    }

    /**
     * Paints the gradient and centred white text itself and never calls super, so the
     * look-and-feel's disabled or pressed rendering does not show; callers pass muted colours to
     * signal state.
     */
    private JButton gradientBtn(String text, Color c1, Color c2) {
        JButton b = new JButton(text) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                GradientPaint gp = new GradientPaint(0, 0, c1, getWidth(), 0, c2);
                g2.setPaint(gp); g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                g2.setColor(Color.WHITE); g2.setFont(getFont());
                FontMetrics fm = g2.getFontMetrics();
                g2.drawString(getText(), (getWidth()-fm.stringWidth(getText()))/2,
                              (getHeight()+fm.getAscent()-fm.getDescent())/2);
            }
        };
        b.setFont(new Font("Arial", Font.BOLD, 12));
        b.setContentAreaFilled(false); b.setBorderPainted(false); b.setFocusPainted(false);
        b.setPreferredSize(new Dimension(110, 32));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    /**
     * Modal error box owned by the home window; when that field is null, JOptionPane uses a
     * default frame.
     */
    private void showModernError(String title, String msg) {
        JOptionPane.showMessageDialog(projectDialog, msg, title, JOptionPane.ERROR_MESSAGE);
    }

    private String showModernInput(String title, String prompt, String defaultVal) {
        // Returns the typed text, or null when the dialog is cancelled.
        return (String) JOptionPane.showInputDialog(projectDialog, prompt, title,
                JOptionPane.PLAIN_MESSAGE, null, null, defaultVal);
    }


    // =========================================================================
    // RUN / COMPILE
    // =========================================================================

    /**
     * Opens the 3D runtime window (call on the EDT) with its log sinks and close callback; used by
     * run() and by the block editor's Run.
     */
    public static ProgramFrame3D openProgramFrame3D(String projectName, File project,
            java.util.function.Consumer<String> out, java.util.function.Consumer<String> info,
            java.util.function.Consumer<String> err, Runnable onClose) {
        ProgramFrame3D programFrame3D = new ProgramFrame3D(projectName);
        // Tell the runtime window where the project lives.
        if (project != null) {
            programFrame3D.setProjectRoot(project.getAbsolutePath());
        }
        // Route log lines into ProgramFrame3D.
        programFrame3D.setLogSinks(out, info, err);
        programFrame3D.setOnCloseCallback(onClose);
        programFrame3D.setVisible(true);
        // Returned so run() can keep it in programFrame3D and attach the process to it.
        return programFrame3D;
    }

    /** The folder a run compiles (with its subfolders). */
    public File getRunSourceDir() {
        // Source directory: .jvl files, or .java fallback
        File srcDir = null;
        // Takes the first candidate that exists and has a .java or .jvl file directly inside it;
        // nested files do not count for the choice, though the whole tree is compiled. For
        // example, with an empty jvl/ and main/jvl/Main.jvl, main/jvl wins; '.' is the project
        // folder itself.
        String[] possibleSrcDirs = {"jvl", "src/java", "main/jvl", "src", "main/java", "."};
        for (String d : possibleSrcDirs) {
            File candidate = new File(currentProject, d);
            if (candidate.exists() && candidate.isDirectory()) {
                File[] files = candidate.listFiles(
                    f -> f.getName().endsWith(".java") || f.getName().endsWith(".jvl"));
                if (files != null && files.length > 0) { srcDir = candidate; break; }
            }
        }
        // Default so srcDir is never null for the run's relativize and path remapping.
        if (srcDir == null) srcDir = new File(currentProject, "jvl");
        return srcDir;
    }

    /** Runs the project with the given class as the entry point instead of the configured main. */
    public void runProject(String mainClass) {
        // runProjectImpl reads the override synchronously before starting its thread, so clearing
        // it right after the call does not affect the run already started.
        runMainOverride = mainClass;
        runProject();
        // Cleared at once, so a refused run never carries the class over to the next one.
        runMainOverride = null;
    }

    /** mainOverride: the class to start instead of the configured main, or null. */
    private void run(String mainOverride) {
        // Plugin-jar projects are built, not run; this branch returns once the jar is written or
        // the build fails.
        if (currentConfig != null && currentConfig.isMinecraftPlugin()) {
            runMinecraftBuild();
            return;
        }
        try {
            String renderingType   = currentConfig.getRenderingType();
            boolean is3D           = renderingType.equals("3d");
            // javaHome may be null, in which case findJavac and findJava use the tools on PATH.
            String javaHome        = currentConfig.getJavaHome();
            String javacExe        = findJavac(javaHome);
            String javaExe         = findJava(javaHome);

            File srcDir = getRunSourceDir();

            // Compiled classes go to bin/ in the project, which is also the first entry on the run
            // classpath.
            File binDir = new File(currentProject, "bin");
            binDir.mkdirs();

            File tmpDir = new File(binDir, ".vj_tmp_src");
            // The scratch folder is wiped before each run, so processed copies of deleted or
            // renamed sources never reach javac.
            if (tmpDir.exists()) deleteDir(tmpDir);
            tmpDir.mkdirs();

            // --- Collect source files ---
            List<String> originalFiles = new ArrayList<>();
            findJavaFiles(srcDir, originalFiles);
            // With no sources, the run ends before any window opens; the stop state was never set,
            // so it is left as it is.
            if (originalFiles.isEmpty()) {
                SwingUtilities.invokeLater(() -> logError("No Java files found in src/java"));
                return;
            }

            // --- Registry pre-pass ---
            JVLPreprocessor.resetGlobalRegistry();
            // Every .jvl file is scanned into the global registry before any file is transformed,
            // so each transform sees entries from all files; an unreadable file is skipped.
            for (String fp : originalFiles) {
                if (!fp.endsWith(".jvl")) continue;
                try {
                    String raw = new String(Files.readAllBytes(new File(fp).toPath()));
                    JVLPreprocessor.scanFileIntoRegistry(raw);
                } catch (IOException ignored) {}
            }

            // --- Write injected source files ---
            List<String> processedFiles = new ArrayList<>();
            // Runtime classes are written into tmpDir and compiled with the user's files in one
            // javac call, so every run carries the same helper classes under these fixed names.
            writeInjected(tmpDir, "VJObject.java",      InjectedRuntimeSources.getVJObjSource(),       processedFiles);
            writeInjected(tmpDir, "_VJClone.java",      InjectedRuntimeSources.getVJCloneSource(),     processedFiles);
            writeInjected(tmpDir, "_VJRuntime.java",    InjectedRuntimeSources.getVJRuntimeSource(),   processedFiles);
            writeInjected(tmpDir, "Color.java",         InjectedRuntimeSources.getVJColorSource(),     processedFiles);
            writeInjected(tmpDir, "Shape.java",         InjectedRuntimeSources.getVJShapeSource(),     processedFiles);
            writeInjected(tmpDir, "Mouse.java",         InjectedRuntimeSources.getVJMouseSource(),     processedFiles);
            writeInjected(tmpDir, "Scene.java",         InjectedRuntimeSources.getVJSceneSource(),     processedFiles);
            writeInjected(tmpDir, "Camera.java",        InjectedRuntimeSources.getVJCameraSource(),    processedFiles);
            writeInjected(tmpDir, "Group.java",         InjectedRuntimeSources.getVJGroupSource(),     processedFiles);
            writeInjected(tmpDir, "Rigidbody2D.java",   InjectedRuntimeSources.getVJRigidbodySource(), processedFiles);
            writeInjected(tmpDir, "Physics.java",       InjectedRuntimeSources.getPhysicsSource(),     processedFiles);
            writeInjected(tmpDir, "Layer.java",         InjectedRuntimeSources.getVJLayerSource(),     processedFiles);
            writeInjected(tmpDir, "Collider.java",      InjectedRuntimeSources.getVJColliderSource(),  processedFiles);
            // UI Classes
            writeInjected(tmpDir, "_VJUi.java",         InjectedUiSources.getUiUtilSource(),           processedFiles);
            writeInjected(tmpDir, "_VJUiRes.java",      InjectedUiSources.getUiResSource(),            processedFiles);
            writeInjected(tmpDir, "_VJUiWidget.java",   InjectedUiSources.getUiWidgetSource(),         processedFiles);
            writeInjected(tmpDir, "UiText.java",        InjectedUiSources.getUiTextSource(),           processedFiles);
            writeInjected(tmpDir, "UiTextField.java",   InjectedUiSources.getUiTextFieldSource(),      processedFiles);
            writeInjected(tmpDir, "UiButton.java",      InjectedUiSources.getUiButtonSource(),         processedFiles);
            writeInjected(tmpDir, "UiPanel.java",       InjectedUiSources.getUiPanelSource(),          processedFiles);
            // System / util classes (FileSystem, FileDialog, Json, Config, CMD, Browser, ...)
            writeInjected(tmpDir, "FileSystem.java",    InjectedSystemSources.getFileSystemSource(),   processedFiles);
            writeInjected(tmpDir, "FileInfo.java",      InjectedSystemSources.getFileInfoSource(),     processedFiles);
            writeInjected(tmpDir, "FileDialog.java",    InjectedSystemSources.getFileDialogSource(),   processedFiles);
            writeInjected(tmpDir, "Clipboard.java",     InjectedSystemSources.getClipboardSource(),    processedFiles);
            writeInjected(tmpDir, "Zip.java",           InjectedSystemSources.getZipSource(),          processedFiles);
            writeInjected(tmpDir, "Json.java",          InjectedSystemSources.getJsonSource(),         processedFiles);
            writeInjected(tmpDir, "Config.java",        InjectedSystemSources.getConfigSource(),       processedFiles);
            writeInjected(tmpDir, "VJProcess.java",     InjectedSystemSources.getVJProcessSource(),    processedFiles);
            writeInjected(tmpDir, "VJSystem.java",      InjectedSystemSources.getVJSystemSource(),     processedFiles);
            writeInjected(tmpDir, "CMD.java",           InjectedSystemSources.getCmdSource(),          processedFiles);
            writeInjected(tmpDir, "Browser.java",       InjectedSystemSources.getBrowserFsSource(),    processedFiles);
            // Window utilities (always injected)
            writeInjected(tmpDir, "Window.java",        InjectedSystemSources.getWindowSource(),       processedFiles);
            writeInjected(tmpDir, "Cursor.java",        InjectedSystemSources.getCursorSource(),       processedFiles);
            writeInjected(tmpDir, "WindowMode.java",    InjectedSystemSources.getWindowModeSource(),   processedFiles);
            // Monitor
            writeInjected(tmpDir, "Monitor.java",       InjectedSystemSources.getMonitorSource(),      processedFiles);
            // Sound — injected whenever any project source uses sound
            {
                // Scans the raw sources and stops at the first one that uses sound; only then is
                // the sound runtime added.
                boolean needSound = false;
                for (String fp : originalFiles) {
                    String src = new String(java.nio.file.Files.readAllBytes(new File(fp).toPath()));
                    if (SourcePreprocessorSV.hasSoundUsage(src)) { needSound = true; break; }
                }
                if (needSound)
                    writeInjected(tmpDir, "_VJSound.java", SourcePreprocessorSV.getVJSoundSource(), processedFiles);
            }

            if (is3D) {
                // 3D-only runtime classes, added only when the rendering type is exactly '3d'.
                writeInjected(tmpDir, "_VJObj3D.java",        SourcePreprocessor3D.getVJObj3DSource(),        processedFiles);
                writeInjected(tmpDir, "_VJRuntime3D.java",    SourcePreprocessor3D.getVJRuntime3DSource(),    processedFiles);
                writeInjected(tmpDir, "Vector3.java",         SourcePreprocessor3D.getVector3Source(),        processedFiles);
                writeInjected(tmpDir, "Tag.java",             SourcePreprocessor3D.getTagSource(),            processedFiles);
            }

            // --- Transform each source file ---
            // .jvl: full JVLPreprocessor pass, then SourcePreprocessor.
            // Plain .java: imports-only JVLPreprocessor pass, then SourcePreprocessor.
            // SourcePreprocessorSV runs on both paths; SourcePreprocessor3D only in 3D mode.
            boolean sourceHasStopOnExit = false;
            for (String filePath : originalFiles) {
                File   original = new File(filePath);
                // Path relative to srcDir, so subfolders are mirrored; for example,
                // srcDir/ui/Menu.jvl becomes tmpDir/ui/Menu.java.
                String relative = srcDir.toURI().relativize(original.toURI()).getPath();
                // .jvl → .java extension in tmp
                String processedRelative = (relative.endsWith(".jvl"))
                        ? relative.replace(".jvl", ".java") : relative;
                File processed = new File(tmpDir, processedRelative);
                processed.getParentFile().mkdirs();
                String source  = new String(Files.readAllBytes(original.toPath()));
                String transformed;
                // For .jvl files, the file name without the extension is passed as the class name,
                // so Menu.jvl is processed as class Menu.
                if (filePath.endsWith(".jvl")) {
                    // .jvl → full JVLPreprocessor.process()
                    String jvlTransformed = JVLPreprocessor.process(source, original.getName().replace(".jvl",""), is3D);
                    transformed = SourcePreprocessor.process(jvlTransformed, currentProject.getAbsolutePath().replace("\\","/"));
                } else {
                    // Plain .java → imports-only path
                    transformed = JVLPreprocessor.processVjImportsOnly(source, is3D);
                    transformed = SourcePreprocessor.process(transformed, currentProject.getAbsolutePath().replace("\\","/"));
                }
                // Sound preprocessing — always run on every code path
                transformed = SourcePreprocessorSV.process(transformed);
                // Collect stopOnExit flag from this file (only user files, not injected)
                if (SourcePreprocessor.lastHadStopOnExit()) sourceHasStopOnExit = true;
                // Runs after the sound pass and only in 3D mode, as the last transform before the
                // file is written.
                if (is3D)
                    transformed = SourcePreprocessor3D.process(transformed);
                Files.write(processed.toPath(), transformed.getBytes());
                // Processed user files are listed after the injected ones, and javac gets all of
                // them in one call.
                processedFiles.add(processed.getAbsolutePath());
                // The tag registry is per file: it is cleared after each transform so tags from
                // one file do not leak into the next.
                JVLPreprocessor.resetTagRegistry();
            }
            // If any one user file asks for stop-on-exit, it is turned on for the whole run.
            boolean stopOnExit = sourceHasStopOnExit;

            // --- Compile Java ---
            List<String> compileCmd = new ArrayList<>(List.of(javacExe, "-encoding", "UTF-8"));
            // For 2D: include JVL jar on classpath.
            // For 3D: include both LWJGL jars and JVL jar.
            String jvlCp  = buildJvlClasspath();
            String lwjglCp = is3D ? buildLwjglClasspath() : "";
            // Empty parts are dropped before joining. For example, no JVL jar and two 3D jars give
            // just those two; with both parts empty, -cp is left out.
            String cp = String.join(File.pathSeparator,
                    Stream.of(jvlCp, lwjglCp)
                            .filter(s -> !s.isEmpty())
                            .toArray(String[]::new));
            if (!cp.isEmpty()) { compileCmd.add("-cp"); compileCmd.add(cp); }
            compileCmd.add("-d"); compileCmd.add(binDir.getAbsolutePath());
            compileCmd.addAll(processedFiles);

            ProcessBuilder compilePb = new ProcessBuilder(compileCmd);
            // Runs from the project folder with stderr merged into stdout, so one reader sees
            // every diagnostic in order.
            compilePb.directory(currentProject);
            compilePb.redirectErrorStream(true);

            Process compileProc = compilePb.start();
            List<String> errorLines = new ArrayList<>();
            boolean hasErrors = false;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(compileProc.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Paths inside the scratch folder are rewritten to srcDir, so messages point
                    // at the user's folder; the file extension in them stays .java.
                    String remapped = line.replace(tmpDir.getAbsolutePath(), srcDir.getAbsolutePath());
                    // Lines containing 'error:' or 'warning:' both go to the error log and to
                    // parseAndShowErrors; other lines go to the info log.
                    if (line.contains("error:")) {
                        hasErrors = true;
                        errorLines.add(remapped);
                        SwingUtilities.invokeLater(() -> logError(remapped));
                    } else if (line.contains("warning:")) {
                        hasErrors = false;
                        errorLines.add(remapped);
                        SwingUtilities.invokeLater(() -> logError(remapped));
                    } else {
                        String rm = remapped;
                        SwingUtilities.invokeLater(() -> logInfo(rm));
                    }
                }
            }
            parseAndShowErrors(errorLines);

            // Waited for only after the output is drained, so a full pipe cannot stall javac.
            int compileResult = compileProc.waitFor();
            // The scratch folder is removed whatever the compile result.
            deleteDir(tmpDir);

            // A failed compile ends the run before any window opens.
            if (compileResult != 0 || hasErrors) {
                SwingUtilities.invokeLater(() -> logError("Compilation failed."));
                return;
            }

            SwingUtilities.invokeLater(() -> logInfo("Compilation successful! Running..."));

            // -----------------------------------------------------------------------
            // Open window FIRST, then spawn subprocess.
            // -----------------------------------------------------------------------
            if (is3D) {
                // If a 3D editor is open, suspend it, then wait up to 3 s for its
                // viewport to release its GL context before the program starts.
                final MainFrame3DEditor editorToSuspend = this.currentMainFrame3D;
                // On this worker thread, suspendForRun is done on the EDT through invokeAndWait;
                // then the wait for the editor's GL context, up to 3000 ms, blocks only the
                // worker.
                if (editorToSuspend != null) {
                    javax.swing.SwingUtilities.invokeAndWait(editorToSuspend::suspendForRun);
                    editorToSuspend.waitEditorContextDestroyed(3000);
                }

                // invokeAndWait makes sure programFrame3D is assigned before this thread reads it
                // below. The close callback kills the program, then on the EDT gives the editor
                // back its viewport and resets the stop state.
                SwingUtilities.invokeAndWait(() -> {
                    programFrame3D = openProgramFrame3D(currentConfig.getProject(), currentProject,
                        ProjectManager.this::logOutput,
                        ProjectManager.this::logInfo,
                        ProjectManager.this::logError,
                    () -> {
                        if (runningProcess != null && runningProcess.isAlive())
                            runningProcess.destroyForcibly();
                        runningProcess = null;
                        SwingUtilities.invokeLater(() -> {
                            // Hand the editor back its viewport.
                            if (editorToSuspend != null) editorToSuspend.resumeAfterRun();
                            setStopState(false);
                        });
                    });
                });
            } else if (!currentConfig.isBlockMode()) {
                // Non-block 2D runs get a ProgramFrame built on the EDT; block-mode runs open no
                // window here.
                SwingUtilities.invokeAndWait(() -> {
                    programFrame = new ProgramFrame(currentConfig.getProject(), renderingType);

                    // Window healer: runs until the window is closed (isDisplayable() == false).
                    // When that happens, kills the process and resets the UI so that the Run/Stop
                    // button remains fully functional — whether the operation was manual or automatic.
                    Thread windowWatcher = new Thread(() -> {
                        // Daemon thread that polls every 200 ms until the window is no longer
                        // displayable, then kills the program and resets the button; it works
                        // alongside the close callback below, which does the same on close.
                        while (programFrame != null && programFrame.isDisplayable()) {
                            try { Thread.sleep(200); } catch (InterruptedException ignored) { break; }
                        }
                        if (runningProcess != null && runningProcess.isAlive()) {
                            runningProcess.destroyForcibly();
                        }
                        runningProcess = null;
                        SwingUtilities.invokeLater(() -> setStopState(false));
                    }, "VJ-WindowWatcher");
                    windowWatcher.setDaemon(true);
                    windowWatcher.start();

                    // The callback and the watcher may both run for one close. Each checks isAlive
                    // and nulls runningProcess, so the second finds nothing to kill.
                    programFrame.setOnCloseCallback(() -> {
                        if (runningProcess != null && runningProcess.isAlive()) {
                            runningProcess.destroyForcibly();
                        }
                        runningProcess = null;
                        SwingUtilities.invokeLater(() -> setStopState(false));
                    });
                    programFrame.setVisible(true);

                    // Load the saved scene before the program starts, so its redraw cannot wipe
                    // the program's first drawings.
                    final File projRoot = currentProject;
                    programFrame.loadSceneElements(projRoot);
                });
            }

            // -----------------------------------------------------------------------
            // Run main class
            // -----------------------------------------------------------------------
            String mainClass = mainOverride != null ? mainOverride : currentConfig.getMainClassName();
            // An override from runProject(String) takes precedence over the configured main class
            // name.
            List<String> runCmd = new ArrayList<>(List.of(javaExe));

            String jvlRunCp = buildJvlClasspath();
            if (is3D) {
                String lwjglCp1  = buildLwjglClasspath();
                String fullCp = String.join(File.pathSeparator,
                        Stream.of(binDir.getAbsolutePath(), lwjglCp1, jvlRunCp)
                                .filter(s -> !s.isEmpty())
                                .toArray(String[]::new));
                // macOS only: this JVM flag starts main on the first thread, which LWJGL windowing
                // needs there.
                if (System.getProperty("os.name").toLowerCase().contains("mac"))
                    runCmd.add("-XstartOnFirstThread");
                // The 3D classpath order is bin, then the library jars, then the JVL jar; the 2D
                // classpath leaves out the library jars.
                runCmd.add("-cp"); runCmd.add(fullCp);
            } else {
                String fullCp = String.join(File.pathSeparator,
                        Stream.of(binDir.getAbsolutePath(), jvlRunCp)
                                .filter(s -> !s.isEmpty())
                                .toArray(String[]::new));
                runCmd.add("-cp"); runCmd.add(fullCp);
            }
            runCmd.add(mainClass);

            ProcessBuilder runPb = new ProcessBuilder(runCmd);
            runPb.directory(currentProject);
            // stderr is kept separate so the error reader below can send it to the error log.
            runPb.redirectErrorStream(false);

            Process runProc;
            runProc        = runPb.start();
            // From here isRunning is true, which refuses another run until this field is cleared.
            runningProcess = runProc;

            // Capture as effectively-final for lambdas below
            final ProgramFrame   pf2d = is3D ? null : programFrame;
            // Only one of the pair is non-null, chosen by is3D. The reader threads and the final
            // cleanup use these copies rather than the fields, which stopProject may clear
            // meanwhile.
            final ProgramFrame3D pf3d = is3D ? programFrame3D : null;

            if (is3D) {
                // The 3D window is wired from this thread; the 2D window below is wired on the
                // EDT.
                pf3d.attachProcess(runProc);
                pf3d.setProcessStdin(runProc.getOutputStream());
                if (stopOnExit) pf3d.enableStopOnExit();
                SwingUtilities.invokeLater(() -> setStopState(true));
            } else {
                SwingUtilities.invokeLater(() -> {
                    if (pf2d != null) {
                        pf2d.attachProcess(runProc);
                        pf2d.setProcessStdin(runProc.getOutputStream());
                    }
                    if (pf2d != null && pf2d.getCanvas() != null) {
                        // The canvas's stdin sender forwards lines through the window to the
                        // program's standard input.
                        pf2d.getCanvas().setStdinSender(line -> pf2d.sendRawStdin(line));
                        // Send any AABBs that arrived before stdin was ready
                        new Thread(() -> {
                            // Waits 500 ms on a throwaway thread, so the EDT is not blocked,
                            // before the pending AABBs are flushed on the EDT.
                            try { Thread.sleep(500); } catch (InterruptedException ignored) {}
                            SwingUtilities.invokeLater(() -> pf2d.getCanvas().sendPendingAabbs());
                        }).start();
                    }
                    if (stopOnExit && pf2d != null) pf2d.enableStopOnExit();
                    setStopState(true);
                });
            }

            Thread outputThread = new Thread(() -> {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(runProc.getInputStream()), 8192)) {
                    String l;
                    while ((l = br.readLine()) != null) {
                        final String line = l;
                        // Output lines are first checked against control markers: the exact
                        // stop-on-exit line, a 3D command prefix handled on this reader thread,
                        // and a 2D command prefix handled on the EDT. Anything else is program
                        // output, sent to the 3D window's log or to the routed console.
                        if (line.equals("##VJ_STOP_ON_EXIT##")) {
                            if (pf2d != null) SwingUtilities.invokeLater(pf2d::enableStopOnExit);
                        } else if (line.startsWith("##VJ_CMD_3D##")) {
                            if (pf3d != null) pf3d.handleOutputLine(line);
                        } else if (line.startsWith("##VJ_CMD##")) {
                            if (pf2d != null) SwingUtilities.invokeLater(() -> pf2d.handleOutputLine(line));
                        } else if (pf3d != null) {
                            // Mirror program stdout into the 3D window's log.
                            SwingUtilities.invokeLater(() -> pf3d.logOutput(line));
                        } else {
                            SwingUtilities.invokeLater(() -> logOutput(line));
                        }
                    }
                } catch (IOException ex) {
                    SwingUtilities.invokeLater(() -> logError("Read error: " + ex.getMessage()));
                }
            }, "VJ-OutputReader");
            // Daemon readers do not keep the JVM alive; each one ends when its stream closes.
            outputThread.setDaemon(true);
            outputThread.start();

            Thread errThread = new Thread(() -> {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(runProc.getErrorStream()))) {
                    String l;
                    while ((l = br.readLine()) != null) {
                        final String el = l;
                        // In 3D runs, stderr goes to the 3D window's log; otherwise it goes to the
                        // routed error console.
                        if (pf3d != null) SwingUtilities.invokeLater(() -> pf3d.logError(el));
                        else              SwingUtilities.invokeLater(() -> logError(el));
                    }
                } catch (IOException ignored) {}
            }, "VJ-ErrorReader");
            errThread.setDaemon(true);
            errThread.start();

            // Block here until the program ends or the window is closed by the user.
            // setOnCloseCallback (registered on the window) fires in that case and kills the process.
            while (runProc.isAlive() && (is3D ? (pf3d != null && pf3d.isDisplayable())
                        : (programFrame  != null && programFrame.isDisplayable()))) {
                // Polls every 100 ms while the program is alive and its window is still
                // displayable. For 2D runs the field is read, so clearing it in stopProject ends
                // the loop.
                try { Thread.sleep(100); } catch (InterruptedException ignored) { break; }
            }

            // The 3D window was stopped by the user (stopProject clears programFrame3D), and the
            // editor's Stop is covered during the run: the peers are told here.
            if (is3D && !pf3d.isDisplayable() && programFrame3D == pf3d)
                SwingUtilities.invokeLater(() -> mainFrame.getCollab().broadcastStop());
            // The window has closed: stop the program if it is still running.
            if (runProc.isAlive()) {
                runProc.destroyForcibly();
            }
            int exitCode = runProc.waitFor();

            // Waits at most 2 s so remaining output lines, ##VJ_STOP_ON_EXIT## among them, are
            // queued on the EDT before the task below.
            outputThread.join(2000);
            // Cleared after the join, so isRunning stays true until the remaining output has been
            // queued.
            runningProcess = null;
            SwingUtilities.invokeLater(() -> {
                setStopState(false);
                // The window closes with the program, unless System.stop(ON_EXIT) keeps it open
                // marked FINISHED / EXITED (code).
                if (is3D) { if (pf3d != null) { if (pf3d.isStopOnExit()) pf3d.setExited(exitCode); else pf3d.stop(); } }
                else if (pf2d != null) {
                    // With stop-on-exit set, the window stays open and is marked with the exit
                    // code; otherwise the 3D window is stopped, and the 2D one is stopped and
                    // disposed.
                    if (pf2d.isStopOnExit()) pf2d.setExited(exitCode);
                    else { pf2d.stopBackgroundWork(); pf2d.dispose(); }
                }
                // Exit code 0 is logged as info; any other code is logged as an error.
                if (exitCode == 0)
                    logInfo("Process exited normally.");
                else
                    logError("Process exited with code " + exitCode);
            });
        } catch (Exception ex) {
            // Any failure in the pipeline, from file I/O to process start, lands here: the process
            // field is cleared and the button reset. A scratch folder left behind by an early
            // failure is wiped at the next run.
            runningProcess = null;
            SwingUtilities.invokeLater(() -> {
                setStopState(false);
                logError("Error: " + ex.getMessage());
            });
        }
    }

    // ── Build ─────────────────────────────────────────────────────────────────

    private void runMinecraftBuild() {
        // Builds the plugin jar. It resolves the server API classpath, merges the main file with
        // the other .jvl files beside or below it, preprocesses them into Java and compiles into
        // target/.vj_build. It then writes plugin.yml and zips the classes into
        // target/<project>-<version>.jar. The stop button shows busy for the whole build, and each
        // exit path resets it.
        try {
            SwingUtilities.invokeLater(() -> setStopState(true));

            File mainFile = currentConfig.getMainFile(currentProject);
            // A missing main file ends the build before anything is resolved or written.
            if (mainFile == null || !mainFile.exists()) {
                SwingUtilities.invokeLater(() -> {
                    logError("File main non trovato: " + currentConfig.getMainClass());
                    setStopState(false);
                });
                return;
            }

            // ── Risolvi API Minecraft ─────────────────────────────────────
            String apiCp = MinecraftApiResolver.resolveClasspath(currentProject, currentConfig,
                this::logInfo, this::logError);
            // The resolver logs through the routed helpers; a null or empty classpath ends the
            // build with a hint to put a jar in libs/.
            if (apiCp == null || apiCp.isEmpty()) {
                SwingUtilities.invokeLater(() -> {
                    logError("Impossibile trovare/scaricare l'API "
                        + currentConfig.getMcApi() + " " + currentConfig.getMcVersion()
                        + ". Metti un jar in \"libs/\" nel progetto e riprova.");
                    setStopState(false);
                });
                return;
            }

            // ── Compilazione ──────────────────────────────────────────────
            String expectedSource = new String(
                Files.readAllBytes(mainFile.toPath()), "UTF-8");
            // The project's other .jvl classes (in and below the main file's folder) go into the
            // jar too: MinecraftPreprocessor turns each "class X {...}" block into its own source.
            List<String> jvlFiles = new ArrayList<>();
            // Searches the main file's folder recursively; every .jvl file other than the main
            // file is appended after it, separated by a newline, in listing order.
            findJavaFiles(mainFile.getParentFile(), jvlFiles);
            for (String fp : jvlFiles)
                if (fp.endsWith(".jvl") && !fp.equals(mainFile.getAbsolutePath()))
                    expectedSource += "\n" + new String(Files.readAllBytes(new File(fp).toPath()), "UTF-8");
            String expectedClassName = currentConfig.getMainClassName();
            // The package is everything before the last dot of the configured main; for example,
            // 'main.jvl.Main' gives 'main.jvl', and a name with no dot gives the default package.
            String mainPkg = currentConfig.getMainClass().contains(".")
                ? currentConfig.getMainClass().substring(0, currentConfig.getMainClass().lastIndexOf('.'))
                : "";

            MinecraftPreprocessor.Result result = MinecraftPreprocessor.process(expectedSource, expectedClassName,
                mainPkg, currentConfig);
            // Preprocessor messages are logged as errors but do not stop the build; only javac's
            // result does.
            for (String w : result.errors) {
                SwingUtilities.invokeLater(() -> logError(w));
            }

            File buildDir = new File(currentProject, "target/.vj_build");
            // The build folder is wiped each time, so classes from a previous build never end up
            // in the jar.
            if (buildDir.exists()) deleteDir(buildDir);
            File srcOut     = new File(buildDir, "src");
            File classesOut = new File(buildDir, "classes");
            srcOut.mkdirs(); classesOut.mkdirs();

            // The package as a folder path with a trailing slash; for example, 'main.jvl' gives
            // 'main/jvl/', and the default package gives empty text.
            String pkgPath = mainPkg.isEmpty() ? "" : mainPkg.replace('.', '/') + "/";
            File mainJavaFile = new File(srcOut, pkgPath + expectedClassName + ".java");
            mainJavaFile.getParentFile().mkdirs();
            writeFile(mainJavaFile, result.javaSource);

            String pkgDecl = mainPkg.isEmpty() ? "" : "package " + mainPkg + ";\n\n";
            List<String> compileCmd = new ArrayList<>(List.of(
                findJavac(currentConfig.getJavaHome()), "-encoding", "UTF-8", "-cp", apiCp,
                "-d", classesOut.getAbsolutePath(),
                mainJavaFile.getAbsolutePath()));
            // Injected helpers and the user's extra classes get the main package declaration
            // prepended, so all of them compile into one package; each file is added to the same
            // javac call.
            for (Map.Entry<String, String> entry : InjectedMinecraftSources.getAllSources().entrySet()) {
                File injectedFile = new File(srcOut, pkgPath + entry.getKey() + ".java");
                writeFile(injectedFile, pkgDecl + entry.getValue());
                compileCmd.add(injectedFile.getAbsolutePath());
            }
            for (Map.Entry<String, String> entry : result.extraClasses.entrySet()) {
                File userClassFile = new File(srcOut, pkgPath + entry.getKey() + ".java");
                writeFile(userClassFile, pkgDecl + entry.getValue());
                compileCmd.add(userClassFile.getAbsolutePath());
            }

            ProcessBuilder pb = new ProcessBuilder(compileCmd);
            pb.directory(currentProject);
            pb.redirectErrorStream(true);

            Process proc = pb.start();
            List<String> errLines = new ArrayList<>();
            boolean hasErrors = false;
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(proc.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    // Only 'error:' lines mark a failure; warnings and other output go to the info
                    // log.
                    if (line.contains("error:")) hasErrors = true;
                    errLines.add(line);
                    final String l2 = line;
                    if (line.contains("error:"))
                        SwingUtilities.invokeLater(() -> logError(l2));
                    else
                        SwingUtilities.invokeLater(() -> logInfo(l2));
                }
            }
            int code = proc.waitFor();

            if (code != 0 || hasErrors) {
                SwingUtilities.invokeLater(() -> {
                    logError("Build fallita.");
                    setStopState(false);
                });
                return;
            }

            // plugin.yml sempre da MinecraftPreprocessor
            File pluginYml = new File(classesOut, "plugin.yml");
            // plugin.yml is written into the classes folder after compiling, so it sits at the
            // jar's root.
            writeFile(pluginYml, result.pluginYml);

            // ── Jar ───────────────────────────────────────────────────────
            File targetDir = new File(currentProject, "target");
            targetDir.mkdirs();
            // The jar name is '<project>-<version>.jar' from the config, and each build overwrites
            // it.
            File outJar = new File(targetDir,
                currentConfig.getProject() + "-" + currentConfig.getVersion() + ".jar");
            packageJar(classesOut, outJar);
            // The build folder is removed once the jar exists; after a failed build it stays until
            // the next one wipes it.
            deleteDir(buildDir);

            SwingUtilities.invokeLater(() -> {
                logInfo("✔ Plugin compilato: " + outJar.getAbsolutePath());
                setStopState(false);
            });

        } catch (Exception ex) {
            SwingUtilities.invokeLater(() -> {
                logError("Errore build: " + ex.getMessage());
                setStopState(false);
            });
        }
    }

    /**
     * Writes a ZIP of classesDir's files with paths relative to it. No manifest is added here, and
     * the stream is closed even on failure.
     */
    private void packageJar(File classesDir, File outJar) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outJar))) {
            addToZip(classesDir, classesDir, zos);
        }
    }

    private void addToZip(File root, File dir, ZipOutputStream zos) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Relative path with '/' separators, as ZIP entry names use; folders get no entries of
            // their own, only their files do.
            String rel = root.toPath().relativize(f.toPath()).toString().replace('\\', '/');
            if (f.isDirectory()) {
                addToZip(root, f, zos);
            } else {
                zos.putNextEntry(new ZipEntry(rel));
                Files.copy(f.toPath(), zos);
                zos.closeEntry();
            }
        }
    }
}
