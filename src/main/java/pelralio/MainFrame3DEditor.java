/*
 * Builds a 3D scene editor window with a two-row toolbar at the top. Below it sits a body split
 * into a file tree, a center area with a console underneath, and an inspector on the right. The
 * center area is a tab bar over a layered pane that stacks the scene panel and any open code
 * editors. Menus, toolbar buttons and a global key dispatcher route actions to the scene panel's
 * app and to a linked MainFrame's project manager and collab session; the MainFrame arrives
 * through setMainFrame after construction. Scene changes are saved to element files and broadcast
 * to peers. During a run, the scene panel is torn down behind an overlay, and resumeAfterRun
 * builds and wires a fresh one.
 */
package pelralio;

import collab.CollabSession;

import editor.CodeEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.VJAccountLogin;

import project.ProjectConfig;

import ui.HelpWindow;
import ui.LiveStatsWindow;
import ui.MainFrame;
import ui.OptionsWindow;
import ui.VJKeyBindings;
import ui.VJLang;

import utils.Console;
import utils.ConsoleHost;
import utils.FileTree;
import utils.FileTreeHost;

// ── MainFrame3D (3D Scene Editor shell) ───────────────────────────────────────
public class MainFrame3DEditor extends JFrame implements FileTreeHost, ConsoleHost {

    // ── Colori dark/light, assegnati da refreshPalette() ──
    private Color BG_DARK;
    private Color BG_PANEL;
    private Color BORDER_C;
    private Color FG_MUTED;
    /**
     * Shared by both themes: its darker shade is the selected background of tool toggles, and it
     * also colors the active tab underline and the logo text.
     */
    private static final Color ACCENT   = new Color(245,185,95);

    // ── Pulsanti RUN e STOP ───────────────────────────────────────────────────
    private static final Color RUN_ON_BG   = new Color( 39, 120,  63);
    /**
     * The ON pair paints RUN while setRunStopState decides it is enabled; the OFF pair paints it
     * otherwise.
     */
    private static final Color RUN_ON_FG   = Color.WHITE;

    private static final Color RUN_OFF_BG  = new Color( 58,  57,  55);
    private static final Color RUN_OFF_FG  = new Color(127, 126, 123);


    /**
     * STOP uses the ON pair only while a run is active, and the OFF pair otherwise.
     */
    private static final Color STP_ON_BG   = new Color(165, 35, 35);
    private static final Color STP_ON_FG   = Color.WHITE;

    private static final Color STP_OFF_BG  = new Color( 58,  57,  55);
    private static final Color STP_OFF_FG  = new Color(127, 126, 123);
    /**
     * Assigned in buildTopBar; setRunStopState skips either button while it is still null.
     */
    private JButton   runBtnRef3D;
    private JButton   stopBtnRef3D;

    /**
     * ANDed with the negated running flag in setRunStopState, so RUN can be enabled only while
     * this is true and nothing is running.
     */
    private boolean   canRun3D = true;

    private FileTree  fileTree;
    private Console   console;

    // Scene panel (tab "Scena 3D") e code editor (tabs openEditors3D) vivono insieme
    // nel centro tramite JLayeredPane.  Il FileTree (sinistra, modulare) RESTA.
    private ScenePanel3DEditor      scenePanel;
    /**
     * Uses a null layout, so each child's bounds come only from layoutCenterLayers, and which
     * child shows depends on setVisible and moveToFront.
     */
    private JLayeredPane    centerLayers; // scenePanel + editor stackati in-place (visibilità via setVisible)
    private JPanel          tabBar;          // FlowLayout custom, NORTH del wrapper centrale
    private File            selectedFile = null;  // null = tab "Scena 3D" selezionata
    /**
     * Insertion-ordered, so the tab bar lists file tabs in the order they were opened. Keys are
     * File objects, so opening an equal File again selects its existing tab instead of adding
     * another.
     */
    private final java.util.LinkedHashMap<File,CodeEditor> openEditors3D = new java.util.LinkedHashMap<>();
    /**
     * Null while the scene tab is selected. getCodeEditor returns this, so Edit menu find/replace
     * and select-all do nothing on the scene tab.
     */
    private CodeEditor      activeCodeEditor;   // editor della tab selezionata

    /**
     * Shows the selected element or ambient settings; its onChange hook refreshes, saves and
     * broadcasts the selected element.
     */
    private Inspector3D     inspector;

    /**
     * Set by loadProject; save, import, stats, rename, delete and reload all return early or skip
     * work while it is null.
     */
    private File            projectRoot;
    /**
     * Run as the last step of closeEditor, after the window is disposed and the render loop
     * stopped.
     */
    private Runnable        onCloseCallback;
    /**
     * Kept so closeEditor can remove it. The focus manager is global, so an unremoved dispatcher
     * would keep receiving key events after this window closes.
     */
    private KeyEventDispatcher keyDispatcher;
    private MainFrame       mainFrame;   // riferimento al MainFrame per i comandi run/stop
    // ── Riferimenti ai pulsanti gizmo per i KeyBinding (popolati in buildToolRow) ──
    private JToggleButton dragBtnRef, moveBtnRef, rotBtnRef, scaleBtnRef;
    /**
     * Reads MainFrame.isDark once per call and assigns one color of each dark/light pair. It must
     * run before buildBody, which reads BG_DARK and BORDER_C.
     */
    private void refreshPalette() {
        boolean dark = MainFrame.isDark;
        BG_DARK  = dark ? new Color(17,17,16)    : new Color(252, 249, 245);
        BG_PANEL = dark ? new Color(24,24,23)    : new Color(250, 245, 235);
        BORDER_C = dark ? new Color(48,47,45)    : new Color(209, 208, 206);
        FG_MUTED = dark ? new Color(157,156,153) : new Color(104, 103, 101);
    }

    /**
     * Run, stop, collab, project and help actions look this reference up when they fire, so a
     * value set after construction takes effect for them. The toolbar's initial RUN/STOP state,
     * however, was computed before it was set.
     */
    public void setMainFrame(MainFrame mf) { this.mainFrame = mf; }
    // ── Riferimenti agli altri pulsanti della toolbar (popolati in buildToolRow) ──
    private JToggleButton eraserBtnRef;
    /**
     * These references let menu items and key bindings trigger the same handler as a mouse click,
     * through doClick.
     */
    private JButton gridBtnRef, saveAllBtnRef, resetCamBtnRef, newObjBtnRef, fitAllBtnRef;

    /**
     * Order matters: the palette comes first, then the tree and console are created because
     * buildBody wraps them in scroll panes, then the toolbar and body are built, key bindings
     * installed, and the window shown last.
     */
    public MainFrame3DEditor() {
        super("VisualJava 3D — Scene Editor");
        // The frame does not close on its own; windowClosing routes every close through
        // closeEditor so the dispatcher, render loop and callback are handled.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        setSize(1320, 840);
        setLocationRelativeTo(null);
        // A missing icon resource yields null, and the default frame icon stays.
        URL iconUrl = getClass().getResource("/ico.png");
        if (iconUrl != null) setIconImage(new ImageIcon(iconUrl).getImage());

        refreshPalette();
        getContentPane().setBackground(BG_DARK);
        setLayout(new BorderLayout());

        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { closeEditor(); }
            // Only repaints when a live scene panel exists and the scene tab is selected; the
            // panel is null while suspended for a run.
            @Override public void windowActivated(WindowEvent e) {
                // Ridisegna il canvas della scena quando la finestra torna attiva
                if (scenePanel != null && selectedFile == null)
                    scenePanel.refreshCanvas();
            }
        });

        // Both are given this frame as their host: FileTreeHost for tree callbacks such as
        // openFileInIDE, ConsoleHost for the console.
        fileTree = new FileTree(this);
        console  = new Console(this);
        console.applyTheme();

        add(buildToolbar(), BorderLayout.NORTH);
        add(buildBody(),    BorderLayout.CENTER);

        installKeyBindings();

        setVisible(true);
    }

    // ── Menu bar (File / Edit / View / Options) ──
    private JButton menuButton(String text) {
        // Adds a ▾ caret to the text and reuses the flat button style with a bold font.
        JButton b = new JButton(text + " ▾");
        b.setFont(new Font("Arial", Font.BOLD, 12));
        styleFlatBtn(b);
        return b;
    }

    /**
     * Colors are chosen from the theme at call time. The hover listener restores that captured
     * background on exit, so a later theme change does not recolor existing buttons.
     */
    private void styleFlatBtn(JButton b) {
        boolean dark = MainFrame.isDark;
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        Color bg = dark ? new Color(42,41,40) : new Color(241, 231, 214);
        Color fg = dark ? new Color(226,213,189) : new Color(49, 48, 46);
        b.setBackground(bg); b.setForeground(fg);
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(dark ? new Color(63,62,60) : new Color(202,201,198), 1),
            BorderFactory.createEmptyBorder(4, 9, 4, 9)));
        b.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { b.setBackground(dark ? new Color(55,54,52) : new Color(231, 219, 199)); }
            @Override public void mouseExited (MouseEvent e) { b.setBackground(bg); }
        });
    }

    private JPopupMenu darkPopup() {
        boolean dark = MainFrame.isDark;
        JPopupMenu m = new JPopupMenu();
        // Requests a heavyweight popup window instead of one painted inside the frame's layered
        // pane.
        m.setLightWeightPopupEnabled(false);
        m.setBackground(dark ? new Color(35,34,33) : new Color(255, 249, 238));
        m.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(dark ? new Color(60,59,57) : new Color(205,203,200)),
            BorderFactory.createEmptyBorder(3,0,3,0)));
        return m;
    }

    /**
     * Takes a JComponent so the same helper fills both JPopupMenu popups and JMenu submenus; the
     * Runnable runs on each action event.
     */
    private void addMI(JComponent parent, String text, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        boolean dark = MainFrame.isDark;
        item.setBackground(dark ? new Color(35,34,33) : new Color(255, 249, 238));
        item.setForeground(dark ? new Color(229,215,189) : new Color(49, 48, 46));
        item.setFont(new Font("Arial", Font.PLAIN, 13));
        item.setBorder(BorderFactory.createEmptyBorder(5, 14, 5, 28));
        item.addActionListener(e -> action.run());
        parent.add(item);
    }

    /**
     * Builds a new popup on each click and shows it just below the anchor button.
     */
    private void showFileMenu3D(JButton anchor) {
        JPopupMenu menu = darkPopup();
        // Save and Save All both click the Save All toolbar button, so they run one shared handler
        // that saves scene elements and every open editor.
        addMI(menu, VJLang.t("menu.file.save"),         () -> { if (saveAllBtnRef != null) saveAllBtnRef.doClick(); });
        addMI(menu, VJLang.t("menu.file.home"),         this::closeEditor);
        menu.addSeparator();
        addMI(menu, VJLang.t("menu.file.openproject"),  this::openProject3D);
        addMI(menu, VJLang.t("menu.file.renameproject"),this::renameProject3D);
        addMI(menu, VJLang.t("menu.file.deleteproject"),this::deleteProject3D);
        addMI(menu, VJLang.t("menu.file.openinexplorer"),this::openInExplorer3D);
        menu.addSeparator();
        addMI(menu, VJLang.t("menu.file.settings"),     this::openProjectSettings3D);
        addMI(menu, VJLang.t("menu.file.reloadall"),    this::reloadAll3D);
        addMI(menu, VJLang.t("menu.file.saveall"),      () -> { if (saveAllBtnRef != null) saveAllBtnRef.doClick(); });
        menu.addSeparator();
        addMI(menu, VJLang.t("menu.file.runspecific"),  this::runSpecificFile3D);
        menu.show(anchor, 0, anchor.getHeight());
    }

    /**
     * Undo, redo, copy, paste and delete act on the scene app; find/replace and select-all act
     * only on the active code editor.
     */
    private void showEditMenu3D(JButton anchor) {
        JPopupMenu menu = darkPopup();
        // Undo/Redo dello scene app
        addMI(menu, VJLang.t("menu.edit.undo"),         () -> scenePanel.getApp().undo());
        addMI(menu, VJLang.t("menu.edit.redo"),         () -> scenePanel.getApp().redo());
        menu.addSeparator();
        addMI(menu, VJLang.t("menu.edit.findreplace"),  () -> { CodeEditor ed = getCodeEditor(); if (ed != null) ed.showFindReplace(); });
        addMI(menu, VJLang.t("menu.edit.selectall"),    () -> { CodeEditor ed = getCodeEditor(); if (ed != null) ed.getTextPane().selectAll(); });
        menu.addSeparator();
        addMI(menu, VJLang.t("menu.edit.findobject"),   this::showFindObjectDialog3D);
        addMI(menu, VJLang.t("menu.edit.scenelocation"),this::showSceneLocationDialog3D);
        // Selected actions
        menu.addSeparator();
        addMI(menu, "⧉  Copy   Ctrl+C",                 () -> scenePanel.getApp().copySelected());
        addMI(menu, "📋  Paste  Ctrl+V",                 () -> scenePanel.getApp().pasteClipboard());
        // Deletes by id only when something is selected. If the app reports the removal through
        // setOnElementDeleted, the hook in wireScenePanel also deletes the element's file.
        addMI(menu, "🗑  Delete  Canc",                   () -> {
            SceneElement3D sel = scenePanel.getApp().getSelected();
            if (sel != null) scenePanel.getApp().removeElement(sel.id);
        });
        menu.show(anchor, 0, anchor.getHeight());
    }

    /**
     * Lists element names in the app's iteration order with the first one preselected. The empty
     * check returns before names[0] is read.
     */
    private void showFindObjectDialog3D() {
        if (scenePanel == null) return;
        java.util.Collection<SceneElement3D> elements = scenePanel.getApp().getElements();
        if (elements.isEmpty()) { console.logInfo("Find Object: la scena non contiene oggetti."); return; }
        String[] names = elements.stream().map(el -> el.name).toArray(String[]::new);
        String pick = (String) JOptionPane.showInputDialog(this,
                "Seleziona l'oggetto da cercare nella scena:",
                "Find Object", JOptionPane.PLAIN_MESSAGE, null, names, names[0]);
        // Cancel returns null. Otherwise the first element whose name equals the pick is selected
        // and focused, so with duplicate names the earlier one wins.
        if (pick == null) return;
        for (SceneElement3D el : elements)
            if (el.name.equals(pick)) {
                scenePanel.getApp().selectElement(el.id);
                scenePanel.getApp().focusOnElement(el.id);
                console.logInfo("Find Object: trovato \"" + pick + "\".");
                return;
            }
    }

    /**
     * Each field starts at 0. Any field that does not parse as a float aborts the whole move, with
     * no message; the values are trimmed first, so surrounding spaces are accepted.
     */
    private void showSceneLocationDialog3D() {
        if (scenePanel == null) return;
        JTextField xF = new JTextField("0", 6), yF = new JTextField("0", 6), zF = new JTextField("0", 6);
        JPanel p = new JPanel(new GridLayout(0, 2, 6, 6));
        p.add(new JLabel("X:")); p.add(xF);
        p.add(new JLabel("Y:")); p.add(yF);
        p.add(new JLabel("Z:")); p.add(zF);
        // Only OK continues; Cancel or closing the dialog leaves the scene untouched.
        int r = JOptionPane.showConfirmDialog(this, p, "Scene Location", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (r != JOptionPane.OK_OPTION) return;
        try {
            float x = Float.parseFloat(xF.getText().trim());
            float y = Float.parseFloat(yF.getText().trim());
            float z = Float.parseFloat(zF.getText().trim());
            scenePanel.getApp().goToLocation(x, y, z);
        } catch (NumberFormatException ignored) {}
    }

    // ── File actions ──
    private void openProject3D() {
        // Needs the linked MainFrame because its project manager opens the chosen folder.
        if (mainFrame == null) return;
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle(VJLang.t("pm.open.select"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File chosen = fc.getSelectedFile();
        // The editor closes before the project manager opens the new folder, which releases this
        // window's dispatcher and render loop first.
        closeEditor();
        mainFrame.getProjectManager().openProjectDirect(chosen);
    }

    private void renameProject3D() {
        // Cancel, or a blank name after trimming, aborts. The new folder sits next to the old one
        // under the same parent.
        if (mainFrame == null || projectRoot == null) return;
        String newName = JOptionPane.showInputDialog(this, "New project name:", projectRoot.getName());
        if (newName == null || newName.trim().isEmpty()) return;
        File renamed = new File(projectRoot.getParentFile(), newName.trim());
        // On success this editor closes and the project reopens from the renamed path. On failure
        // an error dialog shows and everything stays open at the old path.
        if (projectRoot.renameTo(renamed)) {
            console.logInfo("Renamed to: " + renamed.getName());
            closeEditor();
            mainFrame.getProjectManager().openProjectDirect(renamed);
        } else {
            JOptionPane.showMessageDialog(this, "Rename failed!", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void deleteProject3D() {
        if (mainFrame == null || projectRoot == null) return;
        int r = JOptionPane.showConfirmDialog(this,
                "Delete project \"" + projectRoot.getName() + "\" from disk? This cannot be undone.",
                "Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (r != JOptionPane.YES_OPTION) return;
        // The root is captured before closeEditor runs, so the folder deleted is the one shown in
        // the confirm dialog.
        File toDelete = projectRoot;
        closeEditor();
        deleteRecursive3D(toDelete);
        mainFrame.getProjectManager().showProjectSelection();
    }

    /**
     * Depth-first: children are deleted before their parent, because a directory delete only
     * succeeds once it is empty. listFiles returns null for plain files, which ends the recursion.
     */
    private void deleteRecursive3D(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursive3D(k);
        f.delete();
    }

    private void openInExplorer3D() {
        if (projectRoot == null) return;
        try {
            // Picks the launcher from an os.name substring: "win" uses explorer.exe, "mac" uses
            // open, anything else uses xdg-open. A failure to start is swallowed.
            String os = System.getProperty("os.name").toLowerCase();
            if      (os.contains("win")) new ProcessBuilder("explorer.exe", projectRoot.getAbsolutePath()).start();
            else if (os.contains("mac")) new ProcessBuilder("open", projectRoot.getAbsolutePath()).start();
            else                         new ProcessBuilder("xdg-open", projectRoot.getAbsolutePath()).start();
        } catch (Exception ignored) {}
    }

    /**
     * Edits four config fields in a modal dialog. setVisible blocks until the Save handler
     * disposes the dialog or the user closes it.
     */
    private void openProjectSettings3D() {
        if (mainFrame == null || projectRoot == null) return;
        ProjectConfig cfg = mainFrame.getProjectManager().getCurrentConfig();
        if (cfg == null) return;
        boolean dark = MainFrame.isDark;
        JDialog dlg = new JDialog(this, VJLang.t("menu.file.settings"), true);
        dlg.setSize(460, 300); dlg.setLocationRelativeTo(this);
        dlg.setLayout(new BorderLayout());
        Color dlgBg = dark ? new Color(35,34,33) : new Color(255, 250, 240);
        Color fg    = dark ? new Color(229,215,189) : new Color(49, 48, 46);
        Color fbg   = dark ? new Color(48,47,46) : new Color(249, 240, 224);
        dlg.getContentPane().setBackground(dlgBg);

        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        form.setBackground(dlgBg);
        form.setBorder(new EmptyBorder(16, 20, 8, 20));

        // settingsField turns a null config value into an empty field, so a missing author shows
        // as blank.
        JTextField nameF   = settingsField(cfg.getProject(),    fbg, fg);
        JTextField authorF = settingsField(cfg.getAuthor(),     fbg, fg);
        JTextField mainF   = settingsField(cfg.getMainClass(),  fbg, fg);
        JTextField javaVF  = settingsField(cfg.getJavaVersion(), fbg, fg);

        form.add(settingsLabel("Name:",         fg)); form.add(nameF);
        form.add(settingsLabel("Author:",       fg)); form.add(authorF);
        form.add(settingsLabel("Main class:",   fg)); form.add(mainF);
        form.add(settingsLabel("Java version:", fg)); form.add(javaVF);

        JButton save = new JButton("Save");
        save.setBackground(new Color(40, 120, 65));
        save.setForeground(Color.WHITE);
        save.setFocusPainted(false);
        // Overwrites project.yml with the four edited fields. Version, mode, java_home and
        // rendering type are copied from the current config, and java_home is written only when
        // non-null. For example, a code-mode project writes "mode: code".
        save.addActionListener(e -> {
            File yml = new File(projectRoot, "project.yml");
            try (PrintWriter w = new PrintWriter(yml)) {
                w.println("project: "      + nameF.getText().trim());
                w.println("version: "      + cfg.getVersion());
                w.println("author: "       + authorF.getText().trim());
                w.println("main: "         + mainF.getText().trim());
                w.println("mode: "         + (cfg.isBlockMode() ? "blocks" : "code"));
                w.println("java_version: " + javaVF.getText().trim());
                if (cfg.getJavaHome() != null) w.println("java_home: " + cfg.getJavaHome());
                w.println("rendering:");
                w.println("  type: " + cfg.getRenderingType());
            } catch (Exception ex) { console.logError(0, ex.getMessage()); }
            // Runs even when writing failed, because the catch above only logs; the config is then
            // reloaded and the dialog closed in either case.
            mainFrame.getProjectManager().reloadConfig();
            dlg.dispose();
        });
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 8));
        footer.setBackground(dlgBg);
        footer.add(save);

        dlg.add(form,   BorderLayout.CENTER);
        dlg.add(footer, BorderLayout.SOUTH);
        dlg.setVisible(true);
    }

    /**
     * The border color is the same in both themes; only the fill and text colors come from the
     * caller.
     */
    private JTextField settingsField(String val, Color bg, Color fg) {
        JTextField f = new JTextField(val == null ? "" : val);
        f.setBackground(bg); f.setForeground(fg);
        f.setCaretColor(fg); f.setFont(new Font("Monospaced", Font.PLAIN, 12));
        f.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(67,66,63)),
            new EmptyBorder(3, 6, 3, 6)));
        return f;
    }

    private JLabel settingsLabel(String t, Color fg) {
        JLabel l = new JLabel(t); l.setForeground(fg); l.setFont(new Font("Arial", Font.PLAIN, 12)); return l;
    }

    /**
     * Reloads the tree, then re-reads each open editor from disk. An editor whose file no longer
     * exists keeps its current text.
     */
    private void reloadAll3D() {
        if (projectRoot == null) return;
        if (fileTree != null) fileTree.loadProject(projectRoot);
        for (java.util.Map.Entry<File,CodeEditor> e : openEditors3D.entrySet())
            if (e.getKey() != null && e.getKey().exists()) e.getValue().openFile(e.getKey());
        console.logInfo("Reload All: progetto ricaricato da disco.");
    }

    private void runSpecificFile3D() {
        if (mainFrame == null || projectRoot == null) return;
        // The folder the run compiles, with its subfolders.
        File srcDir = mainFrame.getProjectManager().getRunSourceDir();
        java.util.List<String> classes = new java.util.ArrayList<>();
        // Fills the list with bare class names from the whole source tree; an empty result shows a
        // message instead of a selection dialog.
        collectJavaClasses3D(srcDir, classes);
        if (classes.isEmpty()) { JOptionPane.showMessageDialog(this, "No Java files found."); return; }
        String[] opts   = classes.toArray(new String[0]);
        String   chosen = (String) JOptionPane.showInputDialog(this,
                "Select class to run:", "Run File",
                JOptionPane.PLAIN_MESSAGE, null, opts, opts[0]);
        if (chosen == null) return;
        // The chosen name is resolved directly under the source folder, so a class found in a
        // subfolder is not opened in a tab. The chosen class is run in either case.
        File f = new File(srcDir, chosen + ".java");
        if (!f.exists()) f = new File(srcDir, chosen + ".jvl");
        if (f.exists()) openFileInIDE(f);
        mainFrame.getProjectManager().runProject(chosen);
    }

    /**
     * Recurses through subfolders and records only the file name minus its .java or .jvl
     * extension, so "game/Player.java" adds "Player". The same name found in two folders appears
     * twice.
     */
    private void collectJavaClasses3D(File dir, java.util.List<String> out) {
        if (dir == null || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory())                 collectJavaClasses3D(f, out);
            else if (f.getName().endsWith(".java") || f.getName().endsWith(".jvl"))
                out.add(f.getName().replaceFirst("\\.(java|jvl)$", ""));
        }
    }

    // ── View menu ──
    private void showViewMenu3D(JButton anchor) {
        // Grid toggling clicks the toolbar Grid button so the button label and the panel stay in
        // step.
        JPopupMenu menu = darkPopup();
        addMI(menu, "⌖  Reset Camera",           () -> scenePanel.resetCamera());
        addMI(menu, "🔍  Fit All",                () -> scenePanel.getApp().fitAll());
        menu.addSeparator();
        addMI(menu, "▦  Toggle Grid",             () -> { if (gridBtnRef != null) gridBtnRef.doClick(); });
        // Fly mode has separate on and off items instead of one toggle.
        addMI(menu, "🎥  Fly Camera Mode: ON",    () -> scenePanel.getApp().setFlyCameraMode(true));
        addMI(menu, "✋  Fly Camera Mode: OFF (Normal)", () -> scenePanel.getApp().setFlyCameraMode(false));
        menu.show(anchor, 0, anchor.getHeight());
    }

    // ── Options menu ──
    private void showOptionsMenu3D(JButton anchor) {
        // Rebuilt on each click, so the whiteboard entry and account label reflect the session and
        // stored token at that moment.
        JPopupMenu menu = darkPopup();

        JMenu settingsM = subMenu3D(VJLang.t("menu.options.settings"));
        addMI(settingsM, VJLang.t("menu.options.idesettings"),    () -> { if (mainFrame != null) new OptionsWindow(mainFrame).setVisible(true); });
        addMI(settingsM, VJLang.t("menu.options.projectsettings"),this::openProjectSettings3D);
        menu.add(settingsM);

        JMenu statsM = subMenu3D(VJLang.t("menu.options.stats"));
        addMI(statsM, VJLang.t("menu.options.projectstats"), this::showProjectStats3D);
        // The supplier is called by LiveStatsWindow to fetch stats from the current scene app.
        addMI(statsM, VJLang.t("menu.options.livestats"),
                () -> LiveStatsWindow.showFor(MainFrame3DEditor.this,
                        () -> scenePanel.getApp().buildLiveStats()));
        menu.add(statsM);

        // The whiteboard item appears only while the collab session reports connected and a
        // MainFrame is linked.
        if (CollabSession.get().isConnected() && mainFrame != null) {
            menu.addSeparator();
            addMI(menu, VJLang.t("wb.open"), () -> mainFrame.getCollab().openWhiteboard());
        }

        menu.addSeparator();
        JMenu accountM = subMenu3D("👤  " + VJLang.t("home.account"));
        if (VJAccountLogin.hasStoredToken()) {
            String uname = VJAccountLogin.lastKnownUsername();
            // Label is the sign-out text followed by the stored username, or "?" when it is empty,
            // then a closing parenthesis. Choosing it clears the token and shows an info dialog.
            addMI(accountM, VJLang.t("login.menu.signout") + (uname.isEmpty() ? "?" : uname) + ")", () -> {
                VJAccountLogin.clearToken();
                JOptionPane.showMessageDialog(MainFrame3DEditor.this, VJLang.t("login.signedout.info"));
            });
        } else {
            addMI(accountM, VJLang.t("login.menu.signin"),
                () -> JOptionPane.showMessageDialog(MainFrame3DEditor.this, VJLang.t("home.account.notsignedin")));
        }
        menu.add(accountM);

        menu.addSeparator();
        addMI(menu, VJLang.t("menu.options.home"), this::closeEditor);
        addMI(menu, VJLang.t("menu.options.help"), () -> { if (mainFrame != null) new HelpWindow(mainFrame).setVisible(true); });
        menu.show(anchor, 0, anchor.getHeight());
    }

    /**
     * Styled like the popup items, so submenus match the themed popup around them.
     */
    private JMenu subMenu3D(String text) {
        JMenu m = new JMenu(text);
        boolean dark = MainFrame.isDark;
        m.setBackground(dark ? new Color(35,34,33) : new Color(255, 249, 238));
        m.setForeground(dark ? new Color(229,215,189) : new Color(49, 48, 46));
        m.setFont(new Font("Arial", Font.PLAIN, 13));
        m.setBorder(BorderFactory.createEmptyBorder(5, 14, 5, 14));
        return m;
    }

    // ── Project Stats (file count + size) ──
    private void showProjectStats3D() {
        // Buckets by index: 0 Java, 1 images, 2 audio/video, 3 everything else; counts and byte
        // totals share those indices.
        if (projectRoot == null) return;
        int[] counts = new int[4];   // java, images, audio/video, other
        long[] size  = new long[4];
        scanProjectFiles3D(projectRoot, counts, size);
        String msg =
            "<html><b>" + projectRoot.getName() + "</b><br><br>" +
            "Java: "       + counts[0] + " files (" + fmtKB3D(size[0]) + ")<br>" +
            "Images: "     + counts[1] + " files (" + fmtKB3D(size[1]) + ")<br>" +
            "Audio/Video: "+ counts[2] + " files (" + fmtKB3D(size[2]) + ")<br>" +
            "Other: "      + counts[3] + " (" + fmtKB3D(size[3]) + ")<br>" +
            "Path: " + projectRoot.getAbsolutePath() + "</html>";
        JOptionPane.showMessageDialog(this, msg, "Project Stats", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Matches on the lower-cased name, so ".PNG" counts as an image. The first matching branch
     * wins. Names with endings not listed here, such as ".jpeg" or ".jvl", fall into Other.
     */
    private void scanProjectFiles3D(File dir, int[] count, long[] size) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) scanProjectFiles3D(f, count, size);
            else {
                String n = f.getName().toLowerCase();
                long   len = f.length();
                if (n.endsWith(".java")) { count[0]++; size[0] += len; }
                else if (n.endsWith(".png")||n.endsWith(".jpg")||n.endsWith(".gif")) { count[1]++; size[1] += len; }
                else if (n.endsWith(".wav")||n.endsWith(".mp3")||n.endsWith(".mp4")) { count[2]++; size[2] += len; }
                else { count[3]++; size[3] += len; }
            }
        }
    }

    /**
     * Below 1024 bytes shows exact bytes. Below 1 MiB uses integer division, so 1536 becomes "1
     * KB". Larger values show one decimal, so 1572864 becomes "1.5 MB".
     */
    private String fmtKB3D(long b) {
        if (b < 1024L) return b + " B";
        if (b < 1048576L) return (b / 1024L) + " KB";
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f MB", b / 1048576.0);
    }

    // ── KeyBindings custom (gizmo + azioni globali) ────────────────────────────
    // Intercettano VJKeyBindings tramite KeyEventDispatcher.
    // Le shortcut si attivano SOLO se l'evento arriva da componenti dell'editor 3D.
    private void installKeyBindings() {
        // The dispatcher sees every key event in the application before the focused component
        // does; returning true stops further dispatch, and returning false lets the event continue
        // normally.
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
            .addKeyEventDispatcher(keyDispatcher = e -> {
                // Only presses are handled; typed and released events pass through untouched.
                if (e.getID() != KeyEvent.KEY_PRESSED) return false;
                // Solo quando il focus è dentro questa finestra editor 3D
                if (!isAncestorOf(e.getComponent()) && e.getComponent() != this) return false;
                // Plain keys typed into a code tab or a text field are text, not shortcuts.
                if (e.getComponent() instanceof javax.swing.text.JTextComponent
                        && !e.isControlDown() && !e.isAltDown() && !e.isMetaDown()) return false;

                // The stroke carries the pressed modifiers, so a binding with Ctrl matches only
                // when Ctrl is held.
                KeyStroke pressed = KeyStroke.getKeyStrokeForEvent(e);

                // doClick fires the toggle's action listener just as a mouse click would. The
                // event is consumed even while the reference is null, so a matched binding never
                // reaches other components.
                if (VJKeyBindings.matches(VJKeyBindings.Action.GIZMO_DRAG, pressed)) {
                    if (dragBtnRef  != null) dragBtnRef.doClick(); e.consume(); return true;
                }
                if (VJKeyBindings.matches(VJKeyBindings.Action.GIZMO_MOVE, pressed)) {
                    if (moveBtnRef  != null) moveBtnRef.doClick(); e.consume(); return true;
                }
                if (VJKeyBindings.matches(VJKeyBindings.Action.GIZMO_ROTATE, pressed)) {
                    if (rotBtnRef   != null) rotBtnRef.doClick();  e.consume(); return true;
                }
                if (VJKeyBindings.matches(VJKeyBindings.Action.GIZMO_SCALE, pressed)) {
                    if (scaleBtnRef != null) scaleBtnRef.doClick(); e.consume(); return true;
                }
                if (VJKeyBindings.matches(VJKeyBindings.Action.RESET_CAMERA_3D, pressed)) {
                    if (resetCamBtnRef != null) resetCamBtnRef.doClick(); e.consume(); return true;
                }
                if (VJKeyBindings.matches(VJKeyBindings.Action.TOGGLE_GRID_3D, pressed)) {
                    if (gridBtnRef != null) gridBtnRef.doClick(); e.consume(); return true;
                }
                if (VJKeyBindings.matches(VJKeyBindings.Action.SAVE_ALL_3D, pressed)) {
                    if (saveAllBtnRef != null) saveAllBtnRef.doClick(); e.consume(); return true;
                }
                if (VJKeyBindings.matches(VJKeyBindings.Action.NEW_OBJECT_3D, pressed)) {
                    if (newObjBtnRef != null) newObjBtnRef.doClick(); e.consume(); return true;
                }
                // Unmatched keys continue to the focused component.
                return false;
            });
    }

    /**
     * Only one callback is held; a second call replaces the first.
     */
    public void setOnCloseCallback(Runnable r) { this.onCloseCallback = r; }

    /**
     * Aggiorna lo stato visivo di entrambi i pulsanti RUN e STOP.
     *
     * running == true  → RUN "running" disabilitato, STOP rosso attivo.
     * running == false → RUN "ready" abilitato (se canRun3D); STOP grigio disabilitato.
     */
    public void setRunStopState(boolean running) {
        // ── RUN ──────────────────────────────────────────────────────────────
        if (runBtnRef3D != null) {
            // With canRun3D true: not running gives an enabled green RUN and a gray disabled STOP,
            // while running gives a disabled gray RUN and a red enabled STOP.
            boolean enableRun = canRun3D && !running;
            runBtnRef3D.setEnabled(enableRun);
            runBtnRef3D.setBackground(enableRun ? RUN_ON_BG  : RUN_OFF_BG);
            runBtnRef3D.setForeground(enableRun ? RUN_ON_FG  : RUN_OFF_FG);
            // The text follows running rather than enableRun, so with canRun3D false and nothing
            // running the disabled button still reads "ready".
            runBtnRef3D.setText(VJLang.t(running ? "menu.run.running" : "menu.run.ready"));
        }
        // ── STOP ─────────────────────────────────────────────────────────────
        if (stopBtnRef3D != null) {
            stopBtnRef3D.setEnabled(running);
            stopBtnRef3D.setBackground(running ? STP_ON_BG  : STP_OFF_BG);
            stopBtnRef3D.setForeground(running ? STP_ON_FG  : STP_OFF_FG);
            stopBtnRef3D.setText(VJLang.t(running ? "menu.stop.active" : "menu.stop.idle"));
        }
    }

    /** Alias — equivale a setRunStopState(running). */
    public void setStopButtonState(boolean running) { setRunStopState(running); }

    private void closeEditor() {
        // Disposed before the render loop stops, for the reason given in suspendForRun.
        ScenePanel3DEditor panel = scenePanel;
        // Clears the collab session's reference to this editor before the window goes away.
        if (mainFrame != null) mainFrame.getCollab().setActive3DEditor(null);
        if (keyDispatcher != null) KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
        dispose();
        if (panel != null) panel.stopRenderLoop();
        if (onCloseCallback != null) onCloseCallback.run();
    }

    /** Scene panel corrente (null mentre l'editor è sospeso per un run). */
    public ScenePanel3DEditor getScenePanel() { return scenePanel; }

    // ── Toolbar builder ───────────────────────────────────────────────────────

    /** Bottone toggle per il gizmo transform. */
    private JToggleButton gizmoToggle(String text, TransformGizmo.Mode mode, ButtonGroup group) {
        JToggleButton b = new JToggleButton(text);
        styleToolToggle(b);
        // Acts only when the toggle becomes selected. Sharing a ButtonGroup with the eraser means
        // picking a gizmo deselects the eraser button, and the panel's eraser is switched off to
        // match.
        b.addActionListener(e -> { if (b.isSelected()) {
            scenePanel.getApp().setGizmoMode(mode);
            scenePanel.setEraserActive(false); // gizmo tool deactivates eraser
        }});
        // One group holds all four gizmo toggles and the eraser, so exactly one of them stays
        // selected once any is chosen.
        group.add(b);
        return b;
    }

    /** Toggle style coerente con la toolbar (Drag / Move / Rotate / Scale). */
    private void styleToolToggle(JToggleButton b) {
        // Colors are fixed at creation. The change listener below recolors on every model change,
        // including programmatic setSelected and deselection by the group.
        boolean dark = MainFrame.isDark;
        Color bg    = dark ? new Color(42,41,40) : new Color(241, 231, 214);
        Color bgSel = ACCENT.darker();
        Color fg    = dark ? new Color(226,213,189) : new Color(49, 48, 46);
        b.setFont(new Font("Arial", Font.PLAIN, 12));
        b.setForeground(fg);       b.setBackground(bg);
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(dark ? new Color(63,62,60) : new Color(202,201,198), 1),
            new EmptyBorder(4, 9, 4, 9)));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.addChangeListener(e -> {
            b.setBackground(b.isSelected() ? bgSel : bg);
            b.setForeground(b.isSelected() ? Color.WHITE : fg);
        });
    }

    private JPanel buildToolbar() {
        // Wrapper verticale a DUE righe fisse (menu-bar + tool-bar) — nessuna riga scroll.
        JPanel wrapper = new JPanel();
        // A vertical box stacks the menu row above the tool row, each at its preferred height.
        wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.Y_AXIS));
        wrapper.add(buildTopBar());
        wrapper.add(buildToolRow());
        return wrapper;
    }

    /** Barra menu — File / Edit / View, Run/Stop, Options (dropdown). */
    private JPanel buildTopBar() {
        boolean dark = MainFrame.isDark;
        Color barBg  = dark ? new Color(24,23,22)  : new Color(253, 244, 229);
        Color border = dark ? new Color(51,50,49)  : new Color(212, 211, 208);
        // Holds the logo and three labelled groups: project menus, run/stop, and IDE actions.
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 4));
        bar.setBackground(barBg);
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, border));

        // Logo label
        JLabel appLbl = new JLabel("◈ VisualJava 3D");
        appLbl.setFont(new Font("Monospaced", Font.BOLD, 12));
        appLbl.setForeground(ACCENT);
        appLbl.setBorder(new EmptyBorder(0, 8, 0, 8));
        bar.add(appLbl);

        // ── Project group ──
        bar.add(tbGroupLabel("PROJECT"));
        JButton fileBtn = menuButton("File");
        JButton editBtn = menuButton("Edit");
        JButton viewBtn = menuButton("View");
        fileBtn.addActionListener(e -> showFileMenu3D(fileBtn));
        editBtn.addActionListener(e -> showEditMenu3D(editBtn));
        viewBtn.addActionListener(e -> showViewMenu3D(viewBtn));
        bar.add(fileBtn); bar.add(editBtn); bar.add(viewBtn);

        // ── Run/Stop group ──
        bar.add(tbGroupSep());
        bar.add(tbGroupLabel("RUN"));
        JButton runBtn  = runStopBtn(VJLang.t("menu.run.ready"));
        JButton stopBtn = runStopBtn(VJLang.t("menu.stop.idle"));
        // The isEnabled check guards doClick and programmatic triggers. A local run starts first
        // and is then broadcast to peers; stop follows the same order.
        runBtn.addActionListener(e -> { if (mainFrame != null && runBtn.isEnabled()) { mainFrame.getProjectManager().runProject(); mainFrame.getCollab().broadcastRun(); } });
        stopBtn.addActionListener(e -> { if (mainFrame != null && stopBtn.isEnabled()) { mainFrame.getProjectManager().stopProject(); mainFrame.getCollab().broadcastStop(); } });
        bar.add(runBtn); bar.add(stopBtn);
        runBtnRef3D = runBtn; stopBtnRef3D = stopBtn;
        // mainFrame is still null while the constructor builds this bar, so this always starts in
        // the not-running state. Later states come from callers of setRunStopState.
        setRunStopState(mainFrame != null && mainFrame.getProjectManager() != null && mainFrame.getProjectManager().isRunning());

        // ── IDE group ──
        bar.add(tbGroupSep());
        bar.add(tbGroupLabel("IDE"));
        JButton optBtn  = menuButton("⚙ Options");
        JButton helpBtn = toolbarBtn("?");
        optBtn.addActionListener(e -> showOptionsMenu3D(optBtn));
        helpBtn.addActionListener(e -> { if (mainFrame != null) new HelpWindow(mainFrame).setVisible(true); });
        JButton homeBtn = toolbarBtn(VJLang.t("editor3d.file.home"));
        // Home closes the editor, which runs the close callback.
        homeBtn.addActionListener(e -> closeEditor());
        bar.add(optBtn); bar.add(helpBtn); bar.add(homeBtn);

        return bar;
    }

    /** Riga fissa con i tool 3D (gizmo, object, view) — piccola, sempre visibile. */
    private JPanel buildToolRow() {
        boolean dark = MainFrame.isDark;
        Color barBg  = dark ? new Color(20,20,19)  : new Color(252, 247, 238);
        Color border = dark ? new Color(51,50,49)  : new Color(212, 211, 208);
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 4));
        bar.setBackground(barBg);
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, border));

        bar.add(tbGroupLabel("GIZMO"));
        // The group is also handed to the eraser toggle below, so all five tools are mutually
        // exclusive.
        ButtonGroup gizmoGroup = new ButtonGroup();
        JToggleButton dragBtn  = gizmoToggle("✋ Drag",     TransformGizmo.Mode.DRAG,   gizmoGroup);
        JToggleButton moveBtn  = gizmoToggle("✥ Move",     TransformGizmo.Mode.MOVE,   gizmoGroup);
        JToggleButton rotBtn   = gizmoToggle("↺ Rotate",   TransformGizmo.Mode.ROTATE, gizmoGroup);
        JToggleButton scaleBtn = gizmoToggle("⤡ Scale",    TransformGizmo.Mode.SCALE,  gizmoGroup);
        // setSelected fires no action event, so this marks Drag as chosen in the UI without
        // calling setGizmoMode.
        dragBtn.setSelected(true);
        bar.add(dragBtn); bar.add(moveBtn); bar.add(rotBtn); bar.add(scaleBtn);
        dragBtnRef  = dragBtn;  moveBtnRef = moveBtn;  rotBtnRef = rotBtn; scaleBtnRef = scaleBtn;

        JToggleButton eraserBtn = new JToggleButton(VJLang.t("editor3d.eraser.tool"));
        styleToolToggle(eraserBtn);
        // Selecting the eraser turns on the panel's eraser and forces Drag gizmo mode. Inside the
        // group a selected toggle cannot be deselected by clicking it again, so the eraser stays
        // on until a gizmo toggle is picked.
        eraserBtn.addActionListener(e -> {
            boolean on = eraserBtn.isSelected();
            scenePanel.setEraserActive(on);
            if (on) scenePanel.getApp().setGizmoMode(TransformGizmo.Mode.DRAG);
        });
        gizmoGroup.add(eraserBtn);
        bar.add(eraserBtn);
        eraserBtnRef = eraserBtn;

        // Opens the shape and size popup; it does not turn the eraser on.
        JButton eraserSettingsBtn = toolbarBtn(VJLang.t("editor3d.eraser.settings"));
        eraserSettingsBtn.addActionListener(e -> showEraserSettingsMenu3D(eraserSettingsBtn));
        bar.add(eraserSettingsBtn);

        bar.add(tbGroupSep());
        bar.add(tbGroupLabel("OBJECT"));
        // menuBtn adds the ▾ caret and bold font over the plain toolbar style.
        JButton newObjBtn  = menuBtn("＋ New Object");
        JButton saveAllBtn = toolbarBtn("💾 Save All");
        newObjBtn.addActionListener(e -> showNewObjectMenu(newObjBtn));
        // Three steps: save all scene elements under the project root, broadcast each element that
        // has a file path, then save every open editor that has a file. A log line reports how
        // many editor files were saved.
        saveAllBtn.addActionListener(e -> {
            // Salva tutti gli elementi 3D come .vj3d
            scenePanel.getApp().saveAll(projectRoot);
            // Broadcast ogni elemento salvato a tutti i peer collegati
            if (mainFrame != null) {
                for (SceneElement3D el : scenePanel.getApp().getElements())
                    if (el.vjFilePath != null)
                        mainFrame.getCollab().broadcastSceneElementFile(new File(el.vjFilePath));
            }
            // Salva anche tutti i file aperti nell'editor
            int savedFiles = 0;
            // Only editors with a current file are saved and counted; the count feeds the log
            // message.
            for (CodeEditor ed : openEditors3D.values())
                if (ed.getCurrentFile() != null) { ed.saveCurrentFile(); savedFiles++; }
            // Reloads the tree so newly written element files appear in it.
            if (projectRoot != null) fileTree.loadProject(projectRoot);
            console.logInfo(savedFiles > 0
                ? VJLang.t("editor3d.saveall.done.files") + savedFiles + VJLang.t("editor3d.saveall.done.files2")
                : VJLang.t("editor3d.saveall.done"));
        });
        bar.add(newObjBtn); bar.add(saveAllBtn);
        newObjBtnRef = newObjBtn; saveAllBtnRef = saveAllBtn;

        bar.add(tbGroupSep());
        bar.add(tbGroupLabel("VIEW"));
        JButton resetCamBtn = toolbarBtn("⌖ Reset Camera");
        resetCamBtn.addActionListener(e -> scenePanel.resetCamera());
        JButton fitAllBtn = toolbarBtn("🔍 Fit All");
        fitAllBtn.addActionListener(e -> scenePanel.getApp().fitAll());
        JButton gridBtn = toolbarBtn("✓ Grid");
        // The on/off state is read from the label: a "✓" means the grid is currently shown, so a
        // click turns it off and relabels the button "# Grid", and the next click reverses that.
        gridBtn.addActionListener(e -> {
            boolean newState = !gridBtn.getText().contains("✓");
            scenePanel.setShowGrid(newState);
            gridBtn.setText(newState ? "✓ Grid" : "# Grid");
        });
        bar.add(resetCamBtn); bar.add(fitAllBtn); bar.add(gridBtn);
        resetCamBtnRef = resetCamBtn; gridBtnRef = gridBtn; fitAllBtnRef = fitAllBtn;

        return bar;
    }
    /** Etichetta uppercase piccola per raggruppare i bottoni nella toolbar. */
    private JLabel tbGroupLabel(String text) {
        // A tiny bold monospaced caption with theme-dependent gray; it labels groups and does not
        // react to clicks.
        JLabel l = new JLabel(text);
        l.setFont(new Font("Monospaced", Font.BOLD, 8));
        l.setForeground(MainFrame.isDark ? new Color(80,78,75) : new Color(180, 178, 175));
        l.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 2));
        return l;
    }

    /** Separatore verticale leggero tra gruppi di bottoni toolbar. */
    private JSeparator tbGroupSep() {
        // The fixed preferred size gives each vertical separator a one-pixel width and 28-pixel
        // height inside the flow layout.
        JSeparator s = new JSeparator(JSeparator.VERTICAL);
        s.setPreferredSize(new Dimension(1, 28));
        s.setForeground(MainFrame.isDark ? new Color(51,50,49) : new Color(212, 211, 208));
        return s;
    }

    /** Bottone menu con caret ▾ — bold, per i dropdown principali della toolbar. */
    private JButton menuBtn(String text) {
        // Builds on toolbarBtn so hover behavior matches, then swaps in a bold font.
        JButton b = toolbarBtn(text + " ▾");
        b.setFont(new Font("Arial", Font.BOLD, 12));
        return b;
    }

    /**
     * Popup "Eraser Settings": selettore forma (Cube / Sphere) e slider dimensione.
     */
    private void showEraserSettingsMenu3D(JButton anchor) {
        // Uses fixed dark colors in either theme. A new popup is built on each open, so Cube and
        // the slider's starting value are shown each time regardless of what the panel currently
        // uses.
        Color bg  = new Color(28,27,26);
        Color fg  = new Color(210,209,207);
        Color dim = new Color(95,93,90);

        JPopupMenu menu = new JPopupMenu();
        menu.setLightWeightPopupEnabled(false);
        menu.setBackground(bg);
        menu.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(63,62,60), 1),
            BorderFactory.createEmptyBorder(6, 10, 8, 10)));

        // Header
        JLabel title = new JLabel(VJLang.t("editor3d.eraser.panel.title"));
        title.setFont(new Font("Monospaced", Font.BOLD, 9));
        title.setForeground(dim);
        title.setBorder(BorderFactory.createEmptyBorder(2,2,8,2));

        // Shape selector
        JPanel shapeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        shapeRow.setBackground(bg);
        // The group keeps exactly one shape selected; each listener acts only when its own button
        // becomes selected.
        ButtonGroup shapeGroup = new ButtonGroup();
        JToggleButton cubeShape   = new JToggleButton(VJLang.t("editor3d.eraser.shape.cube"));
        JToggleButton sphereShape = new JToggleButton(VJLang.t("editor3d.eraser.shape.sphere"));
        for (JToggleButton b : new JToggleButton[]{cubeShape, sphereShape}) {
            b.setFocusPainted(false);
            b.setBackground(new Color(35,34,33));
            b.setForeground(fg);
            b.setFont(new Font("Arial", Font.PLAIN, 12));
            b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(57,56,53), 1),
                BorderFactory.createEmptyBorder(4,10,4,10)));
            shapeGroup.add(b);
        }
        cubeShape.setSelected(true);
        cubeShape.addActionListener(e -> { if (cubeShape.isSelected()) scenePanel.setEraserShape3D("cube"); });
        sphereShape.addActionListener(e -> { if (sphereShape.isSelected()) scenePanel.setEraserShape3D("sphere"); });
        shapeRow.add(cubeShape);
        shapeRow.add(sphereShape);

        // Size slider
        JPanel sizeRow = new JPanel(new BorderLayout(8, 0));
        sizeRow.setBackground(bg);
        sizeRow.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
        JLabel sizeLabel = new JLabel(VJLang.t("editor3d.eraser.size.label") + "0.30");
        sizeLabel.setForeground(fg);
        sizeLabel.setFont(new Font("Arial", Font.PLAIN, 12));
        // Range 2 to 150 with a start of 30, read in hundredths: 30 gives 0.30, matching the
        // initial label text; 2 gives 0.02; 150 gives 1.50.
        JSlider sizeSlider = new JSlider(2, 150, 30);
        sizeSlider.setBackground(bg);
        sizeSlider.setPreferredSize(new Dimension(160, 24));
        sizeSlider.addChangeListener(e -> {
            // Each change pushes the new size to the panel and rewrites the label; for example, 45
            // becomes "0.45".
            double size = sizeSlider.getValue() / 100.0;
            scenePanel.setEraserSize3D(size);
            sizeLabel.setText(VJLang.t("editor3d.eraser.size.label") + String.format("%.2f", size));
        });
        sizeRow.add(sizeLabel,  BorderLayout.NORTH);
        sizeRow.add(sizeSlider, BorderLayout.CENTER);

        // Note
        JLabel note = new JLabel(VJLang.t("editor3d.eraser.note"));
        note.setFont(new Font("Arial", Font.ITALIC, 10));
        note.setForeground(dim);
        note.setBorder(BorderFactory.createEmptyBorder(8,0,0,0));

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(bg);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        shapeRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        sizeRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        note.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(title);
        content.add(shapeRow);
        content.add(sizeRow);
        content.add(note);

        menu.add(content);
        menu.show(anchor, 0, anchor.getHeight());
    }

    // ── New Object menu (categorizzato in SHAPES / OTHER / IMPORT) ──
    private void showNewObjectMenu(JButton anchor) {
        // Three captioned sections; each item either creates an element directly or opens the
        // import chooser.
        Color bg  = MainFrame.isDark ? new Color(28,27,26) : new Color(250, 245, 235);
        Color fg  = MainFrame.isDark ? new Color(210,209,207) : new Color(41, 40, 39);
        Color dim = MainFrame.isDark ? new Color(95,93,90)    : new Color(137, 136, 133);

        // Heavyweight like the other popups, with a border color that stays the same in either
        // theme.
        JPopupMenu menu = new JPopupMenu();
        menu.setLightWeightPopupEnabled(false);
        menu.setBackground(bg);
        menu.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(63,62,60), 1),
            BorderFactory.createEmptyBorder(4, 0, 4, 0)));

        // ── SHAPES ──
        JLabel shapesLbl = new JLabel("  SHAPES");
        shapesLbl.setFont(new Font("Monospaced", Font.BOLD, 9));
        shapesLbl.setForeground(dim);
        shapesLbl.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        menu.add(shapesLbl);
        // Each shape is created through createAtOrigin, which also selects it and logs its name.
        menu.add(menuItem("⬛  Cube",   bg, fg, () -> createAtOrigin(SceneElement3D.ElementType.CUBE)));
        menu.add(menuItem("⬤  Sphere", bg, fg, () -> createAtOrigin(SceneElement3D.ElementType.SPHERE)));
        menu.add(menuItem("▭  Plane",  bg, fg, () -> createAtOrigin(SceneElement3D.ElementType.PLANE)));

        menu.addSeparator();

        // ── OTHER ──
        JLabel otherLbl = new JLabel("  OTHER");
        otherLbl.setFont(new Font("Monospaced", Font.BOLD, 9));
        otherLbl.setForeground(dim);
        otherLbl.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        menu.add(otherLbl);
        menu.add(menuItem("💡  Light",  bg, fg, () -> createAtOrigin(SceneElement3D.ElementType.LIGHT)));
        menu.add(menuItem("📷  Camera", bg, fg, () -> createAtOrigin(SceneElement3D.ElementType.CAMERA)));

        menu.addSeparator();

        // ── IMPORT ──
        JLabel importLbl = new JLabel("  IMPORT");
        importLbl.setFont(new Font("Monospaced", Font.BOLD, 9));
        importLbl.setForeground(dim);
        importLbl.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        menu.add(importLbl);
        // The import path runs through a file chooser and file copies, unlike the direct creations
        // above.
        menu.add(menuItem(VJLang.t("editor3d.importmodel"), bg, fg, this::importModelDialog));

        menu.show(anchor, 0, anchor.getHeight());
    }

    /**
     * Scelta modello esterno (.obj/.glb/.gltf/.fbx) dal PC → copia in
     * main/resources (o resources)/vj3d_models/<NomeModello>_<timestamp>/ (modello + per .obj
     * eventuali .mtl e immagini della stessa cartella sorgente), e crea un elemento modello
     * con il percorso relativo a vj3d_models.
     */
    private void importModelDialog() {
        // The filter offers the four model extensions, though the user can still switch the
        // chooser to other files.
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(VJLang.t("editor3d.importmodel.chooser.title"));
        fc.setFileFilter(new FileNameExtensionFilter(
                VJLang.t("editor3d.importmodel.chooser.desc"), "obj","glb","gltf","fbx"));
        if (fc.showOpenDialog(MainFrame3DEditor.this) != JFileChooser.APPROVE_OPTION) return;

        File source = fc.getSelectedFile();
        // Aborts silently without a project root, since the copy target is inside the project.
        if (source == null || !source.exists() || projectRoot == null) return;

        try {
            File resDir = new File(projectRoot, "main/resources");
            // Prefers main/resources and falls back to resources when the former does not exist;
            // the fallback folder is created by mkdirs below if needed.
            if (!resDir.exists()) resDir = new File(projectRoot, "resources");
            File modelsRoot = new File(resDir, "vj3d_models");

            // Strips the last extension, then replaces every character outside letters, digits,
            // underscore and hyphen. For example, "My Ship.v2.obj" becomes "My Ship.v2" and then
            // "My_Ship_v2".
            String baseName = source.getName().replaceAll("\\.[^.]+$", "")
                    .replaceAll("[^a-zA-Z0-9_\\-]", "_");
            // The millisecond suffix gives each import its own folder, so importing the same file
            // twice does not overwrite the first copy.
            String folderName = baseName + "_" + System.currentTimeMillis();
            File destDir = new File(modelsRoot, folderName);
            // Creates vj3d_models and the new folder in one call.
            destDir.mkdirs();

            // Copia il modello principale
            File destMain = new File(destDir, source.getName());
            // The model keeps its original file name inside the new folder, which the relative
            // path below depends on.
            Files.copy(source.toPath(), destMain.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // Per .obj copia anche eventuali .mtl e immagini nella stessa cartella sorgente
            String ext = source.getName().toLowerCase();
            if (ext.endsWith(".obj")) {
                File srcDir = source.getParentFile();
                // The material file must share the model's base name, so "ship.obj" looks for
                // "ship.mtl" in the same folder.
                String objBase = source.getName().replaceAll("\\.[^.]+$", "");
                File mtl = new File(srcDir, objBase + ".mtl");
                if (mtl.exists()) Files.copy(mtl.toPath(), new File(destDir, mtl.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                // Copies every image in the source folder by extension, whether or not the model
                // uses it.
                File[] siblingImages = srcDir.listFiles(f -> {
                    String n = f.getName().toLowerCase();
                    return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")
                            || n.endsWith(".tga") || n.endsWith(".bmp");
                });
                if (siblingImages != null) {
                    for (File img : siblingImages) {
                        Files.copy(img.toPath(), new File(destDir, img.getName()).toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }

            // Built with forward slashes regardless of platform and relative to vj3d_models, not
            // to the project root.
            String relativePath = "vj3d_models/" + folderName + "/" + source.getName();
            // Any exception from a copy or from element creation lands in the error dialog; files
            // copied before the failure stay on disk.
            SceneElement3D el = scenePanel.getApp().createModelElement(relativePath, 0.0, 1.0, 0.0);
            scenePanel.getApp().selectElement(el.id);
            console.logInfo(VJLang.t("editor3d.importmodel.done") + el.name);
        } catch (Exception ex) {
            // The dialog shows the exception message after the localized error prefix.
            JOptionPane.showMessageDialog(MainFrame3DEditor.this,
                    VJLang.t("editor3d.importmodel.error") + ex.getMessage(),
                    VJLang.t("home.ext.error.title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Passes 0.0, 1.0, 0.0 to createElement, the same values importModelDialog uses, then selects
     * the new element. Saving and broadcasting happen through the onElementCreated hook, if the
     * app fires it.
     */
    private void createAtOrigin(SceneElement3D.ElementType type) {
        SceneElement3D el = scenePanel.getApp().createElement(type, 0.0, 1.0, 0.0);
        scenePanel.getApp().selectElement(el.id);
        console.logInfo("Created: " + el.name);
    }

    /** Menu item uniforme con i colori passati. */
    private JMenuItem menuItem(String text, Color bg, Color fg, Runnable action) {
        // Unlike addMI it returns the item, and the caller adds it, with colors supplied by the
        // caller.
        JMenuItem item = new JMenuItem(text);
        item.setBackground(bg);
        item.setForeground(fg);
        item.setFont(new Font("Arial", Font.PLAIN, 13));
        item.setBorder(BorderFactory.createEmptyBorder(5, 14, 5, 28));
        item.addActionListener(e -> action.run());
        return item;
    }

    /**
     * Same look and hover behavior as styleFlatBtn, but with a plain font; it is used for most
     * non-menu toolbar buttons.
     */
    private JButton toolbarBtn(String text) {
        JButton b = new JButton(text);
        boolean dark = MainFrame.isDark;
        Color bg = dark ? new Color(42,41,40) : new Color(241, 231, 214);
        Color fg = dark ? new Color(226,213,189) : new Color(49, 48, 46);
        b.setFont(new Font("Arial", Font.PLAIN, 12));
        b.setForeground(fg);
        b.setBackground(bg);
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(dark ? new Color(63,62,60) : new Color(202,201,198), 1),
            new EmptyBorder(4, 9, 4, 9)));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { b.setBackground(dark ? new Color(55,54,52) : new Color(231, 219, 199)); }
            @Override public void mouseExited (MouseEvent e) { b.setBackground(bg); }
        });
        return b;
    }

    /**
     * Sets no colors; setRunStopState supplies background, foreground, enabled state and text.
     */
    private JButton runStopBtn(String text) {
        JButton b = new JButton(text);
        b.setFont(new Font("Arial", Font.BOLD, 12));
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(65,64,62), 1),
            new EmptyBorder(4, 12, 4, 12)));
        return b;
    }

    /**
     * fileTree | scenePanel + code-editor | inspector.
     */
    private JPanel buildBody() {
        // Layout: a file tree on the left; in the middle, the tab bar and layered center stacked
        // above the console; the inspector on the right. Nested split panes join the three
        // columns.
        JPanel body = new JPanel(new BorderLayout());
        body.setBackground(BG_DARK);

        // Center: tab-bar + layer (JLayeredPane) con scene panel e code editor
        // overlayati, visibilità via setVisible() senza rimuovere componenti.
        scenePanel = new ScenePanel3DEditor();
        // The scene panel is the first child in the default layer; code editors are added to the
        // same layer as they open.
        centerLayers = new JLayeredPane();
        // Null layout means children get no size until layoutCenterLayers runs.
        centerLayers.setLayout(null);
        centerLayers.add(scenePanel, JLayeredPane.DEFAULT_LAYER);
        // Each resize re-fits every child to the pane, so the scene and editors always fill it.
        centerLayers.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) { layoutCenterLayers(); }
        });

        // FlowLayout with no gaps places tabs edge to edge in a single row.
        tabBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        tabBar.setBackground(new Color(17,17,17));
        // At this point only the fixed scene tab exists, shown as active because selectedFile is
        // null.
        rebuildTabBar();

        JPanel centerWrap = new JPanel(new BorderLayout());
        centerWrap.add(tabBar, BorderLayout.NORTH);
        centerWrap.add(centerLayers, BorderLayout.CENTER);

        // Console sotto il centro
        JScrollPane consoleScroll = new JScrollPane(console);
        consoleScroll.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER_C));
        consoleScroll.setPreferredSize(new Dimension(0, 180));

        // A resize weight of 1.0 gives all extra height to the scene area, and the console keeps
        // its size.
        JSplitPane centerVertical = new JSplitPane(JSplitPane.VERTICAL_SPLIT, centerWrap, consoleScroll);
        centerVertical.setBorder(null);
        centerVertical.setDividerSize(4);
        // The 570 divider position is only the starting split; the user can drag it.
        centerVertical.setResizeWeight(1.0);
        centerVertical.setDividerLocation(570);

        // FileTree RESTA (modulare, FileTreeHost)
        JScrollPane fileTreeScroll = new JScrollPane(fileTree);
        fileTreeScroll.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, BORDER_C));
        fileTreeScroll.setPreferredSize(new Dimension(240, 0));

        inspector = new Inspector3D();
        // The flag makes the onElementTransformed hook ignore the transform that refreshElement
        // triggers, so the element is saved and broadcast once here instead of twice.
        inspector.setOnChange(() -> {
            SceneElement3D sel = scenePanel.getApp().getSelected();
            if (sel != null) {
                // Applica le modifiche alla scena
                applyingInspectorEdit = true;
                // Applies the inspector's values to the scene's copy of the selected element.
                scenePanel.getApp().refreshElement(sel.id);
                applyingInspectorEdit = false;
                // Persist changes to .vj3d file, then broadcast elemento aggiornato ai peer connessi
                saveAndBroadcast(scenePanel.getApp(), sel);
            }
        });
        // Starts with no selection shown.
        inspector.showEmpty();
        // Must come after the inspector exists, because it hands ambient settings to the inspector
        // and installs selection hooks that update it.
        wireScenePanel();

        JScrollPane inspectorScroll = new JScrollPane(inspector);
        inspectorScroll.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, BORDER_C));
        inspectorScroll.setPreferredSize(new Dimension(280, 0));

        // A resize weight of 0 keeps the tree at its width, and growth goes to the center.
        JSplitPane leftSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, fileTreeScroll, centerVertical);
        leftSplit.setBorder(null); leftSplit.setDividerSize(4); leftSplit.setResizeWeight(0.0);
        leftSplit.setDividerLocation(240);

        // A resize weight of 1 gives growth to the left and center, so the inspector keeps its
        // width; the divider starts at 1040.
        JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftSplit, inspectorScroll);
        mainSplit.setBorder(null); mainSplit.setDividerSize(4); mainSplit.setResizeWeight(1.0);
        mainSplit.setDividerLocation(1040);

        body.add(mainSplit, BorderLayout.CENTER);
        // Layout iniziale (il ComponentAdapter ridimensiona scenePanel/editor quando il pane ha size valida)
        layoutCenterLayers();
        return body;
    }

    /** Tiene scenePanel e gli editor overlayati a layout full (NO-OP se size non ancora valida). */
    private void layoutCenterLayers() {
        // Guards the call that comes from buildBody before the pane exists, and the early call
        // before it has a size.
        if (centerLayers == null) return;
        Dimension d = centerLayers.getSize();
        if (d.width <= 0 || d.height <= 0) return;
        if (scenePanel != null) scenePanel.setBounds(0, 0, d.width, d.height);
        // Every editor gets the same full bounds as the scene panel; visibility and z-order decide
        // which one shows.
        for (CodeEditor ed : openEditors3D.values()) ed.setBounds(0, 0, d.width, d.height);
    }

    /** Ricostruisce la tab-bar: tab "Scena 3D" non chiudibile + N file aperti. */
    private void rebuildTabBar() {
        // Tabs are recreated from scratch each time, so their active styling always reflects the
        // current selectedFile.
        tabBar.removeAll();
        // The scene tab has a null file, which makes it the active tab whenever selectedFile is
        // null.
        tabBar.add(makeTabButton("🧊  Scena 3D", null, false));
        for (File f : openEditors3D.keySet())
            tabBar.add(makeTabButton("☕  " + f.getName(), f, true));
        tabBar.revalidate();
        tabBar.repaint();
    }

    /** Tab custom: label + ✕ (chiudibile). file==null → tab "Scena 3D" non-chiudibile. */
    private JPanel makeTabButton(String title, File file, boolean closable) {
        // Objects.equals handles the null of the scene tab, which is active exactly when
        // selectedFile is null.
        boolean active = Objects.equals(selectedFile, file);
        JPanel h = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        h.setBackground(active ? new Color(42,41,40) : new Color(22,22,22));
        h.setBorder(BorderFactory.createMatteBorder(0, 0, active ? 2 : 0, 0, ACCENT));
        h.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        JLabel lbl = new JLabel(title);
        lbl.setForeground(active ? Color.WHITE : FG_MUTED);
        h.add(lbl);

        // Only file tabs get the close mark; the scene tab cannot be closed.
        if (closable) {
            JLabel close = new JLabel("✕");
            close.setForeground(new Color(160,158,155));
            close.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            close.addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { close.setForeground(new Color(239,68,68)); }
                @Override public void mouseExited (MouseEvent e) { close.setForeground(new Color(160,158,155)); }
                // The click is delivered to the close label, which has its own listener, so the
                // tab's select handler does not also run.
                @Override public void mouseClicked(MouseEvent e) { e.consume(); closeCodeTab(file); }
            });
            h.add(close);
        }

        // The title label has no mouse listener, so clicks on it reach this panel and select the
        // tab.
        h.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { selectTab(file); }
        });
        return h;
    }

    /** Seleziona file come "tab corrente"; null = scena 3D. Mostra editor relativo via setVisible. */
    private void selectTab(File file) {
        // Null selects the scene tab.
        selectedFile = file;
        for (java.util.Map.Entry<File,CodeEditor> e : openEditors3D.entrySet()) {
            // Only the editor whose key equals the file is shown. With a null file every editor is
            // hidden, which uncovers the scene panel.
            boolean vis = e.getKey().equals(file);
            e.getValue().setVisible(vis);
            // Brings the chosen editor above the scene panel and the other editors in the same
            // layer.
            if (vis) centerLayers.moveToFront(e.getValue());
        }
        // Null for the scene tab; otherwise it is the editor mapped to the file.
        activeCodeEditor = file == null ? null : openEditors3D.get(file);
        // The scene panel may be null while suspended; then only the editors are hidden.
        if (file == null && scenePanel != null) {
            centerLayers.moveToFront(scenePanel);
            scenePanel.refreshCanvas();
        }
        rebuildTabBar();
    }

    // ── Public project API ────────────────────────────────────────────────────

    public void loadProject(File root) {
        // The root set here is read by saves, import, stats and the file actions; the tree and
        // scene panel both load from it.
        this.projectRoot = root;
        if (fileTree != null) fileTree.loadProject(root);
        if (scenePanel != null) scenePanel.loadProject(root);
        if (console != null) console.logInfo("3D Project loaded: " + root.getName());
    }

    /**
     * Called from buildBody and again from resumeAfterRun, because each new scene panel brings a
     * new app that needs its own hooks.
     */
    private void wireScenePanel() {
        // The Runnable lets the inspector ask the app to apply edited ambient settings.
        inspector.setAmbientSettings(scenePanel.getApp().getAmbientSettings(),
            () -> scenePanel.getApp().applyAmbientSettings());
        scenePanel.getApp().setOnSelectionChanged(el -> {
            // The inspector update and the selection broadcast run later on the Swing event
            // thread. A null selection, or one without a file, broadcasts null.
            SwingUtilities.invokeLater(() -> {
                if (el == null) inspector.showEmpty();
                else            inspector.show(el);
                // Collab: broadcast selection al resto della sessione
                if (mainFrame != null)
                    mainFrame.getCollab().broadcastSceneSelect(
                            el != null && el.vjFilePath != null ? new File(el.vjFilePath) : null);
            });
        });
        // Collab: broadcast camera 3D del peer locale (mainFrame is set after the constructor)
        scenePanel.getApp().setCamera3DListener((x, y, z, dx, dy, dz) -> {
            // Sent directly, without invokeLater; nothing is sent until a MainFrame is linked.
            if (mainFrame != null) mainFrame.getCollab().broadcastSceneCursor3D(x, y, z, dx, dy, dz);
        });
        // New objects and gizmo drags (once, at release), undo/redo and renames: saved and sent to
        // peers like inspector edits (setOnChange, which refreshes the element itself).
        EditorSceneApp app = scenePanel.getApp();
        // Each newly created element is saved at once and then broadcast.
        app.setOnElementCreated(el -> SwingUtilities.invokeLater(() -> saveAndBroadcast(app, el)));
        // Reacts to transforms from the gizmo, undo/redo and renames once dragging ends,
        // refreshing the inspector fields before saving.
        app.setOnElementTransformed(el -> {
            // Skips transforms caused by an inspector edit, which saves on its own, and skips
            // intermediate steps while a drag is in progress.
            if (applyingInspectorEdit || app.isDragging()) return;
            SwingUtilities.invokeLater(() -> { inspector.refreshFieldsOnly(); saveAndBroadcast(app, el); });
        });
        // A deleted object's file goes too, so it stays deleted on reopen (an undo saves it anew).
        app.setOnElementDeleted(el -> SwingUtilities.invokeLater(() -> {
            // An element that was never saved has no file to remove.
            if (el.vjFilePath == null) return;
            File f = new File(el.vjFilePath);
            // The path is cleared before deleting, so an undo that restores this element starts
            // without a stale path and saves a new file.
            el.vjFilePath = null;
            // The deletion is broadcast only when the file was actually removed and a MainFrame is
            // linked.
            if (f.delete() && mainFrame != null) mainFrame.getCollab().broadcastFileDeleted(f);
        }));
    }

    /**
     * Set only around refreshElement in the inspector's onChange hook, and read by the
     * onElementTransformed hook.
     */
    private boolean applyingInspectorEdit = false;

    /**
     * vjFilePath is read after saveElement returns, so the broadcast uses whatever path the
     * element holds once saved; without a path or a linked MainFrame nothing is sent.
     */
    private void saveAndBroadcast(EditorSceneApp app, SceneElement3D el) {
        app.saveElement(el.id, projectRoot);
        // The file itself is broadcast, not the element object.
        if (mainFrame != null && el.vjFilePath != null)
            mainFrame.getCollab().broadcastSceneElementFile(new File(el.vjFilePath));
    }

    // ── Run-overlay: durante il run il scene panel viene rimosso e ricreato al termine ──
    private boolean suspendedForRun = false;

    private JPanel runningOverlay;

    /**
     * Created and installed as the glass pane on first use only; later calls just return it.
     */
    private JPanel getRunningOverlay() {
        // GridBagLayout with a single child centers the label.
        if (runningOverlay == null) {
            runningOverlay = new JPanel(new GridBagLayout());
            runningOverlay.setOpaque(true);
            runningOverlay.setBackground(new Color(13, 13, 13));
            JLabel lbl = new JLabel(VJLang.t("editor3d.running.overlay"));
            lbl.setForeground(new Color(221, 220, 219));
            lbl.setFont(new Font("Arial", Font.BOLD, 14));
            runningOverlay.add(lbl);
            // Assorbi input mentre l'editor è sospeso.
            runningOverlay.addMouseListener(new MouseAdapter() {});
            // The empty mouse listener makes the visible glass pane take mouse events that would
            // otherwise reach the components beneath it.
            runningOverlay.addKeyListener(new KeyAdapter() {});
            setGlassPane(runningOverlay);
        }
        return runningOverlay;
    }

    /** Ultimo ScenePanel3DEditor rimosso durante suspendForRun(). */
    private ScenePanel3DEditor lastSuspendedPanel = null;

    /**
     * Ferma il render loop, rimuove il scene panel dal centro e mostra l'overlay sul glass-pane.
     */
    public void suspendForRun() {
        // The flag stops a second suspend from removing twice; without a scene panel nothing
        // happens.
        if (scenePanel != null && !suspendedForRun) {
            suspendedForRun = true;
            // Kept so waitEditorContextDestroyed can wait on the removed panel after the field is
            // cleared.
            lastSuspendedPanel = scenePanel;
            // Removed while the render loop still runs, so jME releases the GL display from the
            // canvas before it goes (stopping first leaves X errors that break the next canvas).
            centerLayers.remove(scenePanel);
            lastSuspendedPanel.stopRenderLoop();
            // getScenePanel returns null from here until resumeAfterRun.
            scenePanel = null;
            centerLayers.revalidate();
            centerLayers.repaint();
            // Showing the glass pane covers the whole window, not just the scene area.
            getRunningOverlay().setVisible(true);
        }
    }

    /**
     * Aspetta che il scene panel sospeso abbia distrutto il suo contesto.
     * @return true se la distruzione è avvenuta entro timeoutMs.
     */
    public boolean waitEditorContextDestroyed(long timeoutMs) {
        // Returns false when no panel was ever suspended; otherwise the result comes from the
        // panel's wait.
        return lastSuspendedPanel != null && lastSuspendedPanel.awaitContextDestroyed(timeoutMs);
    }

    /**
     * Ripristina l'editor dopo il run: crea un nuovo scene panel e ricarica il progetto.
     */
    public void resumeAfterRun() {
        // Resuming without a prior suspend does nothing; resetting the flag first lets the next
        // suspend proceed.
        if (!suspendedForRun) return;
        suspendedForRun = false;
        // The old panel is not reused; a fresh one is added at the default layer and wired like
        // the first.
        scenePanel = new ScenePanel3DEditor();
        centerLayers.add(scenePanel, JLayeredPane.DEFAULT_LAYER);
        // Hooks must be in place before loadProject so the inspector and collab see events from
        // the new app.
        wireScenePanel();
        if (projectRoot != null) scenePanel.loadProject(projectRoot);
        layoutCenterLayers();
        // If a code tab is selected, that editor stays in front and only the tab choice is kept.
        if (selectedFile == null) {
            centerLayers.moveToFront(scenePanel);
            scenePanel.refreshCanvas();
        }
        // Hides the overlay only if it was ever created.
        if (runningOverlay != null) runningOverlay.setVisible(false);
        toFront();
        requestFocus();
        // Dopo un breve ritardo dà il focus al canvas e rilascia il mouse (una sola volta)
        final ScenePanel3DEditor resumedPanel = scenePanel;
        // Runs once after 700 ms on the event thread. The identity check skips it if another
        // suspend and resume replaced the panel in the meantime.
        new javax.swing.Timer(700, e -> {
            if (resumedPanel == scenePanel) {
                resumedPanel.requestCanvasFocus();
                resumedPanel.getApp().ungrabMouse();
            }
        }) {{ setRepeats(false); start(); }};
    }

    public boolean isSuspendedForRun() { return suspendedForRun; }

    // ── FileTreeHost / ConsoleHost ────────────────────────────────────────────

    @Override public Console getConsole()           { return console; }
    @Override public File    getCurrentProjectRoot() { return projectRoot; }
    /** Flush tutti i salvataggi pendenti degli editor aperti. */
    public void flushAllPendingSaves() {
        // Flushes each open editor, in tab order.
        for (CodeEditor ed : openEditors3D.values()) ed.flushPendingSave();
    }

    /** Da FileTree: file media → delega a MainFrame 2D; altri file → tab code editor interna. */
    @Override
    public void openFileInIDE(File file) {
        // Only existing regular files open; directories and missing files are ignored.
        if (file == null || !file.exists() || !file.isFile()) return;
        // .png/.jpg/.wav/.mp3/.mp4/... → aperti dal MainFrame 2D.
        // Qualsiasi altro file → code editor interno al 3D.
        String n = file.getName().toLowerCase();
        // Matches lower-cased extensions; media files go to the linked MainFrame, and everything
        // else, .java and .vj3d included, opens in an internal code tab.
        boolean isMedia = n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")
            || n.endsWith(".bmp") || n.endsWith(".gif") || n.endsWith(".wav")
            || n.endsWith(".mp3") || n.endsWith(".ogg") || n.endsWith(".mp4");
        // Media handling needs the linked MainFrame; without it the request is dropped, and that
        // window is brought forward after delegating.
        if (isMedia) {
            if (mainFrame == null) return;
            mainFrame.openFileInIDE(file);   // delega alla 2D
            mainFrame.setVisible(true);
            mainFrame.toFront();
            mainFrame.requestFocus();
            return;
        }
        // An already open file just gets its tab selected.
        if (openEditors3D.containsKey(file)) { selectTab(file); return; }
        // A CodeEditor needs the MainFrame, so without one the error is logged and nothing opens.
        if (mainFrame == null) {
            if (console != null) console.logError(0, "Impossibile aprire " + file.getName() + ": IDE 2D non collegato.");
            return;
        }
        // The font and theme are applied before the file is opened.
        CodeEditor editor = new CodeEditor(mainFrame);
        editor.applyEditorFont(new Font(OptionsWindow.getFontFamily(), Font.PLAIN, OptionsWindow.getFontSize()));
        editor.applyTheme();
        editor.openFile(file);
        // Registered in the map before being added to the pane, so layoutCenterLayers sizes it and
        // selectTab finds it.
        openEditors3D.put(file, editor);
        // It joins the same layer as the scene panel; selectTab then shows it and brings it to
        // front.
        centerLayers.add(editor, JLayeredPane.DEFAULT_LAYER);
        layoutCenterLayers();
        selectTab(file);
    }

    /** Chiude la tab del file + libera riferimento. Se era la selectedFile, torna alla scena. */
    private void closeCodeTab(File file) {
        // Closing a tab that is not open does nothing.
        CodeEditor ed = openEditors3D.remove(file);
        if (ed == null) return;
        centerLayers.remove(ed);
        centerLayers.revalidate();
        centerLayers.repaint();
        // Closing the selected tab returns to the scene; closing another tab only rebuilds the tab
        // bar.
        if (Objects.equals(selectedFile, file)) selectTab(null); else rebuildTabBar();
    }
    @Override public void      updateRunButton()    { /* no-op nel 3D editor */ }
    @Override public CodeEditor getCodeEditor()    { return activeCodeEditor; }

    /** Seleziona nella scena 3D la SceneElement3D collegata a un file .vj3d. */
    @Override
    public void selectSceneElementByVjFile(File vjFile) {
        // Nothing is selected while suspended for a run.
        if (scenePanel == null) return;
        // Il nome dell'elemento = nome del file .vj3d senza estensione
        String baseName = vjFile.getName().replace(".vj3d", "");
        // Selects the first element whose name equals the file name with ".vj3d" removed; for
        // example, "Cube_1.vj3d" selects "Cube_1". With no match the selection is unchanged.
        for (SceneElement3D el : scenePanel.getApp().getElements()) {
            if (el.name.equals(baseName)) {
                scenePanel.getApp().selectElement(el.id);
                return;
            }
        }
    }
}
