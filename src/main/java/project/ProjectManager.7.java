package project;

import block.BlockEditorWindow;

import editor.CodeEditor;
import editor.ErrorHighlighter;

import pelralio.MainFrame3DEditor;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import map3d.Map3DProject;

import runtime.ProgramFrame;

import runtime3d.ProgramFrame3D;
import ui.MainFrame;

import utils.JvlLauncher;
import worldmap.WorldMapProject;

public class ProjectManager {

    private MainFrame mainFrame;
    private File currentProject;
    private ProjectConfig currentConfig;
    private JFrame projectDialog;
    private Preferences prefs;

    private BlockEditorWindow currentBlockEditor = null;

    private Color BG_CARD;
    private Color FG_PRIMARY;
    private Color FG_SECONDARY;
    private Color BORDER;

    // Riferimento all'editor 3D aperto
    private MainFrame3DEditor currentMainFrame3D = null;

    private static final Color ACCENT = new Color(245, 185, 95);
    private static final Color ACCENT2 = new Color(250, 169, 88);

    // ════════════════════════════════════════════════════════════════════════
    // EDIT PROJECT SETTINGS
    // ════════════════════════════════════════════════════════════════════════

    private void editProjectSettings(File project) {
        ProjectConfig cfg = ProjectConfig.load(project);
        // If the config cannot be loaded, no dialog is shown.
        if (cfg == null) return;

        // The dialog is modal, so setVisible blocks until Save disposes it or the user closes it.
        JDialog dlg = new JDialog(projectDialog, "Project Settings — " + project.getName(), true);
        dlg.setSize(480, 340);
        dlg.setLocationRelativeTo(projectDialog);
        dlg.getContentPane().setBackground(BG_CARD);

        // Zero rows lets the grid grow one row per label/field pair.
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
            // The Map3D branch must return before the PrintWriter below is created, because
            // opening that writer truncates project.yml. Any exception here is swallowed, and the
            // dialog still closes.
            File ymlFile = new File(project, "project.yml");
            // I progetti Map3D salvano project.yml tramite Map3DProject.writeProjectYml.
            if (cfg.isMap3D()) {
                try {
                    Map3DProject.writeProjectYml(project,
                            nameF.getText().trim(), cfg.getVersion(),
                            authorF.getText().trim(), cfg.getDescription(),
                            Map3DProject.readBase(project));
                } catch (Exception ignored) {}
                dlg.dispose(); refreshProjectDialog(); return;
            }
            // From here project.yml is rewritten from scratch. Any key not printed below is lost
            // on save.
            try (PrintWriter w = new PrintWriter(ymlFile)) {
                // World-map files keep only name, version, author, description and scale. The Main
                // class and Java version fields are ignored for this type.
                if (cfg.isWorldMap()) {
                    // Salva project.yml nel formato WorldMap
                    w.println("project: "     + nameF.getText().trim());
                    w.println("version: "     + cfg.getVersion());
                    w.println("author: "      + authorF.getText().trim());
                    // A null description is written as an empty value, not as the text "null".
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
                // Mode, java_home and rendering type are not editable here. They are copied from
                // the loaded config so a save keeps them.
                w.println("mode: "      + (cfg.isBlockMode() ? "blocks" : "code"));
                w.println("java_version: " + javaVF.getText().trim());
                // The java_home line is left out entirely when unset, rather than written empty.
                if (cfg.getJavaHome() != null)
                    w.println("java_home: " + cfg.getJavaHome());
                w.println("rendering:");
                w.println("  type: " + cfg.getRenderingType());
            } catch (Exception ex) { /* ignore */ }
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

    private void changeProjectIcon(File project) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Choose project icon (PNG/JPG)");
        fc.setFileFilter(new FileNameExtensionFilter("Images", "png", "jpg", "jpeg"));
        if (fc.showOpenDialog(projectDialog) == JFileChooser.APPROVE_OPTION) {
            try {
                // The chosen file is copied byte for byte as project_icon.png, whatever its real
                // format, and replaces any previous icon.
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
        int r = JOptionPane.showConfirmDialog(projectDialog,
                "Delete \"" + project.getName() + "\" from disk?\nThis cannot be undone.",
                "Delete Project", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (r != JOptionPane.YES_OPTION) return;
        // Children are deleted before their directory, because File.delete fails on a non-empty
        // directory.
        deleteRecursive(project);
        // removeFromRecent also refreshes the dialog, so the selection window is rebuilt here as
        // well as on the next line.
        removeFromRecent(project);
        refreshProjectDialog();
    }

    /**
     * Refresh means dispose and rebuild. It does nothing if the selection dialog was never
     * created.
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
        // Paths are stored as one newline-separated string. Entries that no longer exist as
        // directories are dropped on load, so the next save removes them for good.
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
        // Each path ends with "\n". split() drops the trailing empty piece, and an empty list is
        // saved as "".
        for (File f : list) sb.append(f.getAbsolutePath()).append("\n");
        prefs.put("recentProjects", sb.toString());
    }

    private void addToRecent(File project) {
        List<File> list = loadRecentProjects();
        // Any existing entry is removed first, so reopening a project moves it to the front
        // instead of duplicating it. Equality is by File pathname, not by canonical path.
        list.removeIf(f -> f.equals(project));
        list.add(0, project);
        // The list keeps at most 20 entries, newest first. Opening a new project when 20 are
        // stored drops the oldest one.
        if (list.size() > 20) list = list.subList(0, 20);
        saveRecentProjects(list);
    }

    private void removeFromRecent(File project) {
        List<File> list = loadRecentProjects();
        list.removeIf(f -> f.equals(project));
        saveRecentProjects(list);
        refreshProjectDialog();
    }

    private void openProject() {
        JFileChooser fc = new JFileChooser();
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
        addToRecent(selected);
        loadProjectIntoIDE(selected);
    }

    // ════════════════════════════════════════════════════════════════════════
    // 3D EDITOR
    // ════════════════════════════════════════════════════════════════════════

    private void openMainFrame3D(File project) {
        SwingUtilities.invokeLater(() -> {
            MainFrame3DEditor editor3D = new MainFrame3DEditor();
            editor3D.setMainFrame(mainFrame);
            // The reference is set on the EDT, and the close callback below resets it, so it is
            // non-null only while an editor is open.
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

    private void openBlockEditorForMain(File project, File mainFile) {
        // For example, "Game.java" gives class name "Game". With no main file, the name defaults
        // to "Main".
        String className = mainFile != null
            ? mainFile.getName().replace(".java", "")
            : "Main";
        SwingUtilities.invokeLater(() -> {
            BlockEditorWindow editor = new BlockEditorWindow(
                className, mainFile, project, mainFrame);
            currentBlockEditor = editor;
            editor.logConsole("Block project opened: " + project.getName());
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

    // ════════════════════════════════════════════════════════════════════════
    // RUN
    // ════════════════════════════════════════════════════════════════════════

    // Processo attualmente in esecuzione — volatile per visibilità tra thread
    private volatile Process runningProcess = null;
    // Riferimento alla ProgramFrame aperta (null se chiusa)
    private ProgramFrame programFrame = null;

    // Riferimento alla ProgramFrame3D aperta (null se chiusa)
    private ProgramFrame3D programFrame3D = null;

    public void stopProject() {
        // Kill processo esterno
        if (runningProcess != null && runningProcess.isAlive()) {
            // The field is cleared so isRunning() turns false right away, without waiting for the
            // process to die.
            runningProcess.destroyForcibly();
            runningProcess = null;
        }
        if (programFrame3D != null) {
            programFrame3D.stop();
            programFrame3D = null;
        }
        // Chiude la ProgramFrame 2D, marcandola come uscita prima di dispose
        if (programFrame != null) {
            // The frame is marked as exited before it is disposed. The field is cleared now, and
            // the frame is captured in a local, so the deferred dispose closes this frame even if
            // a new run assigns another one first.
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
            // Every stop step shares one try, so a failure in any of them still reaches
            // System.exit.
            if (runningProcess != null && runningProcess.isAlive())
                runningProcess.destroyForcibly();
            if (programFrame != null) {
                programFrame.forceStopAttachedProcess();
            }
            if (programFrame3D != null) programFrame3D.stop();
        } catch (Exception ignored) {}
        System.exit(0);
    }

    public boolean isRunning() { return runningProcess != null && runningProcess.isAlive(); }

    /**
     * Wrapper pubblico di runProjectImpl().
     */
    public void runProjectDirect() {
        runProjectImpl();
    }

    public void runProject() {
        // Unlike runProjectDirect, this path logs why a run was refused. runProjectImpl repeats
        // the checks but refuses silently.
        if (currentProject == null || currentConfig == null) return;
        if (!currentConfig.isValid()) {
            logError("Cannot run: " + currentConfig.getErrorMessage()); return;
        }
        if (isRunning()) { logError("A process is already running. Stop it first."); return; }
        runProjectImpl();
    }

    // Trova il binario Java o javac di un JDK specifico, o usa quello di sistema
    private String findJavac(String javaHome) {
        if (javaHome == null || javaHome.isEmpty()) return "javac";
        File f = new File(javaHome, "bin" + File.separator + "javac");
        return f.exists() ? f.getAbsolutePath() : "javac";
    }

    private String findJava(String javaHome) {
        if (javaHome == null || javaHome.isEmpty()) return "java";
        File f = new File(javaHome, "bin" + File.separator + "java");
        return f.exists() ? f.getAbsolutePath() : "java";
    }

    private void runProjectImpl() {
        if (currentProject == null || currentConfig == null || !currentConfig.isValid()) return;
        if (isRunning()) { logError("Already running."); return; }
        // Auto-salva tutte le modifiche pendenti degli editor 2D/3D aperti
        // prima di compilare, così si usa la versione aggiornata su disco.
        if (currentMainFrame3D != null) currentMainFrame3D.flushAllPendingSaves();
        if (mainFrame        != null) mainFrame.flushAllPendingSaves();
        logInfo("Compiling " + currentConfig.getProject() + " v" + currentConfig.getVersion() + "...");
        // Compilation and running happen off the EDT on a named thread. runningProcess is volatile
        // so this thread's writes are seen by stopProject.
        new Thread(this::run, "VJ-RunThread").start();
    }

    /**
     * Any existing file with this name in tmpDir is overwritten, and its absolute path is appended
     * to the list.
     */
    private void writeInjected(File tmpDir, String name, String source, List<String> list) throws IOException {
        File f = new File(tmpDir, name);
        try (PrintWriter pw = new PrintWriter(f)) { pw.print(source); }
        list.add(f.getAbsolutePath());
    }
    private void parseAndShowErrors(List<String> errorLines) {
        // Matches javac-style lines. For example, "Main.java:7: error: ';' expected" gives line 7,
        // message "';' expected" and isError true. find() lets any path prefix precede the colon.
        // Lines that do not match are skipped, such as source echoes and caret lines.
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
        File[] files = dir.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, so the search just stops
        // there.
        if (files == null) return;
        for (File f : files) { if (f.isDirectory()) findJavaFiles(f, out);
            String fn = f.getName(); if (fn.endsWith(".java") || fn.endsWith(".jvl")) out.add(f.getAbsolutePath()); }
    }
    private void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) { if (f.isDirectory()) deleteDir(f); else f.delete(); }
        dir.delete();
    }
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
        File libsDir = new File("libs");
        if (!libsDir.exists() || !libsDir.isDirectory()) return "";
        // Jar lookup is relative to the working directory. The returned order follows listFiles,
        // which is unspecified. With no libs folder or no jars, the result is "".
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

    private String buildJvlClasspath() {
        try {
            File jar = JvlLauncher.installedJarFile();
            return (jar != null && jar.isFile()) ? jar.getAbsolutePath() : "";
        } catch (Throwable t) {
            return "";
        }
    }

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
            // Canonical paths make symlinks and "." or ".." segments compare equal. If either path
            // cannot be resolved, the file is treated as not runnable.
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
            currentConfig = ProjectConfig.load(currentProject);
            mainFrame.updateRunButton();
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // EXPLORER
    // ════════════════════════════════════════════════════════════════════════

    private void openInExplorerFile(File f) {
        try {
            // The platform is detected by substring; any OS that is not Windows or macOS falls
            // through to xdg-open.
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
        JTextField f = new JTextField(val != null ? val : "");
        f.setBackground(bg); f.setForeground(fg); f.setCaretColor(fg);
        f.setFont(new Font("Monospaced", Font.PLAIN, 12));
        f.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER), new EmptyBorder(4, 6, 4, 6)));
        return f;
    }

    private JButton gradientBtn(String text, Color c1, Color c2) {
        JButton b = new JButton(text) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                GradientPaint gp = new GradientPaint(0, 0, c1, getWidth(), 0, c2);
                g2.setPaint(gp); g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                g2.setColor(Color.WHITE); g2.setFont(getFont());
                FontMetrics fm = g2.getFontMetrics();
                // The text is centered on both axes. The baseline is (height + ascent − descent) /
                // 2. For example, with height 32, ascent 12 and descent 3 the baseline is 20.
                g2.drawString(getText(), (getWidth()-fm.stringWidth(getText()))/2,
                              (getHeight()+fm.getAscent()-fm.getDescent())/2);
            }
        };
        b.setFont(new Font("Arial", Font.BOLD, 12));
        // Default painting is turned off so only the rounded gradient above is drawn.
        b.setContentAreaFilled(false); b.setBorderPainted(false); b.setFocusPainted(false);
        b.setPreferredSize(new Dimension(110, 32));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    private void showModernError(String title, String msg) {
        JOptionPane.showMessageDialog(projectDialog, msg, title, JOptionPane.ERROR_MESSAGE);
    }

    private String showModernInput(String title, String prompt, String defaultVal) {
        // Returns null when the user cancels.
        return (String) JOptionPane.showInputDialog(projectDialog, prompt, title,
                JOptionPane.PLAIN_MESSAGE, null, null, defaultVal);
    }

}
