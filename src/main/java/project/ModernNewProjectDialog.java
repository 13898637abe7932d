/*
 * Modal dialog that gathers the settings for a new project and exposes them through public fields,
 * which the caller reads once the dialog closes. The constructor probes installed Java runtimes
 * and then builds the header, a sidebar with an icon preview and step list, a scrollable form and
 * a footer. The rendering radio buttons pick a mode; the rbMinecraft, WorldMap and Map 3D modes
 * appear only when their plugins are active, and each one reveals its own options panel while
 * hiding the plugin list. Name, location and Map 3D source changes all pass through validateForm,
 * which enables the create button, and collect copies widget state into the fields.
 */
package project;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import map3d.BaseMapType;
import map3d.TerrainParams;
import map3d.TerrainSetupDialog;

import net.NetGuard;

import plugin.PluginInfo;
import plugin.PluginManager;

import ui.VJLang;

import worldmap.WorldBase;

/**
 * The public fields hold meaningful results only after collect has set confirmed to true. Cancel
 * and the window close button dispose the dialog without calling collect, so in those cases every
 * field keeps the default shown here.
 */
public class ModernNewProjectDialog extends JDialog {

    // Stan wynikowy
    public boolean confirmed    = false;
    /**
     * collect trims the three text inputs before storing them, so a name made only of spaces comes
     * back empty; validateForm already refuses such a name.
     */
    public String  projectName  = "";
    public String  author       = "";
    public String  description  = "";
    /**
     * collect strips the combo label down to its digits, so "Java 17  ✓" becomes "17".
     * javaHomePath stays null when detectJava found no home for that version.
     */
    public String  javaVersion  = "17";
    public String  javaHomePath = null;
    /**
     * collect writes only "2d" or "3d" here and only "code" into editingMode, whichever mode is
     * picked.
     */
    public String  renderingType = "2d";
    public String  editingMode   = "code";
    public File    location      = null;
    public File    iconFile      = null;
    /**
     * collect replaces this list with a new one that holds the ids of the ticked plugins, in the
     * order PluginManager listed them.
     */
    public List<String> selectedPlugins = new ArrayList<>();

    // Tryb WorldMap Creator
    public boolean worldMapProject = false;
    /**
     * Set only when worldMapProject is true, from SCALE_PRESETS at the scale combo's index, with
     * 1.0 as the fallback.
     */
    public double  worldMapScale   = 1.0;

    // Tryb Map 3D Creator
    public boolean       map3dProject   = false;
    public BaseMapType   map3dBase      = BaseMapType.AIR;
    public File          map3dBaseSource = null;
    /**
     * The terrain button replaces this object with the one the editor returns. collect sets it to
     * null when the chosen base does not need terrain parameters, so readers must allow for null.
     */
    public TerrainParams map3dTerrain = new TerrainParams();
    /** Panel edytora terenu — widoczny tylko dla baz wymagających parametrów terenu. */
    private JPanel m3dTerrainRow;
    /**
     * Text from TerrainSetupDialog.summary, refreshed each time the terrain editor returns new
     * parameters.
     */
    private JLabel m3dTerrainSummary;
    private JLabel m3dTerrainThumb;
    /** Generacja miniatury — unieważnia spóźnione wyniki. */
    private int m3dThumbGen = 0;

    /** Wybrane źródło bazy (null gdy nie wybrano). */
    private File m3dSourcePick = null;
    /** Wiersz źródła — widoczny tylko dla baz wymagających źródła. */
    private JPanel m3dSourceRow;
    /**
     * Shows the chosen source file in green, or a rejection message in red when the picked file is
     * not a source.
     */
    private JLabel m3dSourceLabel;

    /** Tryb Minecraft — parametry (ustawiane tylko gdy minecraftProject=true). */
    public boolean minecraftProject = false;
    public String  mcKind    = "plugin"; // "plugin" | "mod"
    public String  mcApi     = "paper";  // paper | spigot | bukkit
    public String  mcVersion = "1.21.8";

    // Paleta
    private static final Color BG_DARK    = new Color(0x11, 0x11, 0x10);
    /**
     * Fixed RGB palette. Translucent shades elsewhere reuse ACCENT's red, green and blue with an
     * alpha, for example 40 for the install button fill and 90 for the option panel borders.
     */
    private static final Color BG_CARD    = new Color(0x1d, 0x1d, 0x1c);
    private static final Color BG_CARD_HVR= new Color(0x28, 0x27, 0x26);
    private static final Color BG_SIDEBAR = new Color(0x17, 0x17, 0x16);
    private static final Color ACCENT     = new Color(0xf5, 0xb9, 0x5f);
    private static final Color ACCENT2    = new Color(0xfa, 0xa9, 0x58);
    private static final Color GREEN      = new Color(0x22, 0xc5, 0x5e);
    private static final Color RED        = new Color(0xef, 0x44, 0x44);
    private static final Color FG_PRIMARY = new Color(0xff, 0xfc, 0xf8);
    private static final Color FG_SECONDARY= new Color(0xa6, 0xa5, 0xa2);
    private static final Color FG_MUTED   = new Color(0x5f, 0x5d, 0x5a);
    private static final Color BORDER     = new Color(0x30, 0x2f, 0x2d);

    /**
     * Java major versions offered in the combo and searched for on disk, in display order.
     */
    private static final String[] CHECK_VERSIONS = {"8","11","17","21"};
    /**
     * Maps a major version string to a JDK home path, in insertion order. The running JVM goes in
     * first, and its key may lie outside CHECK_VERSIONS (for example "23"), in which case no combo
     * label ever shows it.
     */
    private final Map<String, String> detectedHomes = new LinkedHashMap<>();

    // Pola formularza
    private JTextField    nameField, authorField, descField, locationField;
    /**
     * Labels come from buildVersionLabels, so item order matches CHECK_VERSIONS and index 2 ("Java
     * 17") is the initial selection only if nothing else is chosen; JComboBox starts at index 0.
     */
    private JComboBox<String> javaCombo;
    private JLabel        javaStatusLabel;
    private JButton       installBtn;
    /**
     * rb2d and rb3d are built on every run. The three mode buttons below stay null when their
     * plugin is inactive, which is why every reader checks them for null.
     */
    private JRadioButton  rb2d, rb3d;
    private JRadioButton  rbMinecraft;
    private JRadioButton  rbWorldMap;
    private JRadioButton  rbMap3D;
    private JPanel        wmPanel; // wysuwany panel opcji WorldMap Creator
    private JPanel        m3dPanel; // wysuwany panel opcji Map 3D Creator
    private JComboBox<BaseMapType> m3dBaseCombo;
    private JComboBox<String> wmScaleCombo;
    private JPanel        mcOptionsPanel;   // wysuw­any panel opcji MC
    private JPanel        pluginsSection;   // pluginy — widoczny tylko poza trybami MC / WorldMap / Map 3D
    private JComboBox<String> mcKindCombo;
    private JComboBox<String> mcApiCombo;
    private JComboBox<String> mcVersionCombo;

    /**
     * Plugin id to its checkbox. Only valid plugins get an entry, and collect reads the ticked
     * ones back by id.
     */
    private final Map<String, JCheckBox> pluginChecks = new LinkedHashMap<>();

    private JLabel        iconPreviewLabel;
    private JButton       confirmBtn;
    /**
     * Decoded image from chooseIcon. While it is null the preview paints a gradient tile with the
     * name's first letter instead.
     */
    private java.awt.image.BufferedImage selectedIcon = null;

    /**
     * Order matters here: detectJava must fill detectedHomes before buildUI builds the version
     * labels and status, and validateForm runs last so confirmBtn already exists and starts in the
     * right state.
     */
    public ModernNewProjectDialog(Window parent) {
        super(parent, VJLang.t("np.title"), ModalityType.APPLICATION_MODAL);
        setSize(820, 680);
        setLocationRelativeTo(parent);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        detectJava();
        buildUI();
        validateForm();
    }

    /**
     * Records the running JVM, then scans the platform's usual JDK folders. For each version in
     * CHECK_VERSIONS it keeps the first subdirectory whose lower-cased name matches one of several
     * naming patterns.
     */
    private void detectJava() {
        String curr = System.getProperty("java.version");
        int major = parseMajor(curr);
        // The key is the running JVM's major version from parseMajor, for example "17.0.2" gives
        // "17", and the value is its java.home path.
        detectedHomes.put(String.valueOf(major), System.getProperty("java.home"));
        // Lower-casing lets "Windows 11" match "win" and "Mac OS X" match "mac". Any other OS
        // falls through to the Unix-style folders.
        String os = System.getProperty("os.name").toLowerCase();
        String[] bases;
        if (os.contains("win")) {
            bases = new String[]{"C:\\Program Files\\Java","C:\\Program Files\\Eclipse Adoptium","C:\\Program Files\\Microsoft","C:\\Program Files\\Amazon Corretto"};
        } else if (os.contains("mac")) {
            bases = new String[]{"/Library/Java/JavaVirtualMachines"};
        } else {
            bases = new String[]{"/usr/lib/jvm","/usr/java","/opt/java"};
        }
        for (String base : bases) {
            File dir = new File(base);
            if (!dir.isDirectory()) continue;
            // listFiles returns null when the folder cannot be read, so that folder is skipped
            // rather than failing.
            File[] entries = dir.listFiles();
            if (entries == null) continue;
            for (File entry : entries) {
                if (!entry.isDirectory()) continue;
                String name = entry.getName().toLowerCase();
                for (String v : CHECK_VERSIONS) {
                    // A version that already has a home, including the running JVM's, is not
                    // searched again, so the first matching folder wins.
                    if (detectedHomes.containsKey(v)) continue;
                    // Name tests for a version v. With v = "21", "jdk-21.0.1" matches "jdk-21";
                    // with v = "8", "jdk1.8.0_202" matches "jdk1.8"; with v = "11", "java-11-x64"
                    // matches "-11-".
                    if (name.contains("-"+v+".") || name.contains("jdk-"+v)
                            || name.contains("jdk"+v) || name.endsWith("-"+v)
                            || name.contains("-"+v+"-") || name.contains("jdk1."+v)
                            || name.contains("-1."+v+"."))
                        detectedHomes.put(v, entry.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Handles both version schemes. "1.8.0_392" takes the single character after "1." and gives 8.
     * "21.0.2" and "22-ea" are split on '.', '+' or '-' and give 21 and 22. Any parse failure
     * returns 17.
     */
    private int parseMajor(String v) {
        try { return v.startsWith("1.") ? Integer.parseInt(v.substring(2,3)) : Integer.parseInt(v.split("[.+\\-]")[0]); }
        catch (Exception e) { return 17; }
    }

    /**
     * The content pane is a BorderLayout with the header on top, the footer at the bottom, and a
     * split pane of sidebar and form in between.
     */
    private void buildUI() {
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(BG_DARK);
        setContentPane(root);
        root.add(buildHeader(), BorderLayout.NORTH);
        // Java evaluates these arguments left to right, so buildLeftPanel runs before
        // buildFormScroll. nameField is therefore still null when the icon preview is created,
        // which its paint code allows for.
        JSplitPane body = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, buildLeftPanel(), buildFormScroll());
        // A zero-size, disabled divider at 220 px fixes the sidebar width so the user cannot drag
        // it.
        body.setDividerSize(0); body.setEnabled(false); body.setDividerLocation(220);
        body.setBorder(null); body.setBackground(BG_DARK);
        root.add(body, BorderLayout.CENTER);
        root.add(buildFooter(), BorderLayout.SOUTH);
    }

    // HEADER
    private JPanel buildHeader() {
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(BG_SIDEBAR);
        header.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0,0,1,0,BORDER), new EmptyBorder(18,24,18,24)));
        // The title and subtitle are painted by hand on baselines 22 and 40, inside the 48 px
        // preferred height set below.
        JPanel titleArea = new JPanel() {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setFont(new Font("Monospaced", Font.BOLD, 20));
                // The gradient runs from x = 0 to 200. Beyond that the non-cyclic GradientPaint
                // keeps painting ACCENT2, so a long title ends in the second colour.
                GradientPaint gp = new GradientPaint(0,0,ACCENT, 200,0,ACCENT2);
                g2.setPaint(gp);
                g2.drawString(VJLang.t("np.title"), 0, 22);
                g2.setColor(FG_MUTED);
                g2.setFont(new Font("Arial", Font.PLAIN, 12));
                g2.drawString(VJLang.t("np.subtitle"), 0, 40);
            }
        };
        titleArea.setOpaque(false);
        titleArea.setPreferredSize(new Dimension(320, 48));
        header.add(titleArea, BorderLayout.CENTER);
        return header;
    }

    // LEFT PANEL
    private JPanel buildLeftPanel() {
        JPanel left = new JPanel();
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        left.setBackground(BG_SIDEBAR);
        left.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0,0,0,1,BORDER), new EmptyBorder(24,20,24,20)));

        // Ikona
        JLabel iconTitle = sectionLabel(VJLang.t("np.icon.title"));
        iconTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        left.add(iconTitle);
        left.add(Box.createVerticalStrut(10));

        // Paints either the chosen image or a placeholder tile, then a faint rounded outline on
        // top in both cases.
        JPanel iconWrapper = new JPanel() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                if (selectedIcon != null) {
                    // Rysuj wybraną ikonę
                    g2.setClip(new java.awt.geom.RoundRectangle2D.Float(0,0,getWidth(),getHeight(),16,16));
                    g2.drawImage(selectedIcon, 0, 0, getWidth(), getHeight(), null);
                    g2.setClip(null);
                } else {
                    GradientPaint gp = new GradientPaint(0,0,ACCENT, getWidth(),getHeight(),ACCENT2);
                    g2.setPaint(gp);
                    g2.fillRoundRect(0,0,getWidth(),getHeight(),16,16);
                    g2.setColor(new Color(255,255,255,60));
                    g2.fillOval(-10,-20,getWidth()+10,getHeight()/2);
                    g2.setColor(new Color(255,255,255,140));
                    g2.setFont(new Font("Arial", Font.BOLD, 40));
                    FontMetrics fm = g2.getFontMetrics();
                    String letter = "?";
                    // The letter follows the trimmed name's first character, upper-cased, or "?"
                    // when the name is empty. It updates because validateForm schedules a dialog
                    // repaint on each name edit.
                    if (nameField != null && !nameField.getText().trim().isEmpty())
                        letter = String.valueOf(nameField.getText().trim().charAt(0)).toUpperCase();
                    // Centers the glyph. With width and height 140, a letter 24 px wide, ascent 37
                    // and descent 9: x = (140-24)/2 = 58 and y = (140+37-9)/2 = 84.
                    g2.drawString(letter, (getWidth()-fm.stringWidth(letter))/2,
                        (getHeight()+fm.getAscent()-fm.getDescent())/2);
                }
                g2.setColor(new Color(255,255,255,25));
                g2.setStroke(new BasicStroke(1.5f));
                g2.drawRoundRect(0,0,getWidth()-1,getHeight()-1,16,16);
            }
        };
        iconWrapper.setOpaque(false);
        iconWrapper.setPreferredSize(new Dimension(140, 140));
        iconWrapper.setMaximumSize(new Dimension(140, 140));
        iconWrapper.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton pickIconBtn = accentOutlineBtn(VJLang.t("np.icon.choose"));
        pickIconBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        pickIconBtn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        // The preview panel is passed in so chooseIcon can repaint it after loading.
        pickIconBtn.addActionListener(e -> chooseIcon(iconWrapper));

        JButton clearIconBtn = ghostBtn(VJLang.t("np.icon.clear"));
        clearIconBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        clearIconBtn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        // Clears both the image and the file, so the preview returns to the letter tile and
        // iconFile reads as null after collect.
        clearIconBtn.addActionListener(e -> {
            selectedIcon = null; iconFile = null;
            iconWrapper.repaint();
        });

        left.add(iconWrapper);
        left.add(Box.createVerticalStrut(10));
        left.add(pickIconBtn);
        left.add(Box.createVerticalStrut(6));
        left.add(clearIconBtn);
        left.add(Box.createVerticalStrut(28));

        // Kroki
        left.add(makeSep());
        left.add(Box.createVerticalStrut(20));
        JLabel stepsTitle = sectionLabel(VJLang.t("np.steps.title"));
        stepsTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        left.add(stepsTitle);
        left.add(Box.createVerticalStrut(12));
        String[] steps = {
            VJLang.t("np.step.name"), VJLang.t("np.step.java"), VJLang.t("np.step.rendering"),
            VJLang.t("np.step.editing"), VJLang.t("np.step.plugins"), VJLang.t("np.step.location")
        };
        // Numbers the steps from 1. These entries are static labels and do not track progress
        // through the form.
        for (int i = 0; i < steps.length; i++) {
            left.add(stepItem(i+1, steps[i]));
            left.add(Box.createVerticalStrut(6));
        }
        left.add(Box.createVerticalGlue());
        return left;
    }

    /**
     * Accepts only png, jpg and jpeg in the filter. On approval it stores the file and decodes it,
     * and the preview is repainted.
     */
    private void chooseIcon(JPanel preview) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(VJLang.t("np.icon.filechooser"));
        fc.setFileFilter(new FileNameExtensionFilter("Images","png","jpg","jpeg"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                iconFile = fc.getSelectedFile();
                selectedIcon = javax.imageio.ImageIO.read(iconFile);
                preview.repaint();
            } catch (Exception ex) {
                iconFile = null; selectedIcon = null;
            }
        }
    }

    // FORM SCROLL
    private JScrollPane buildFormScroll() {
        JPanel form = new JPanel();
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.setBackground(BG_DARK);
        form.setBorder(new EmptyBorder(24, 28, 24, 28));

        // Nazwa
        form.add(sectionLabel(VJLang.t("np.name.title")));
        form.add(Box.createVerticalStrut(6));
        nameField = styledField(VJLang.t("np.name.placeholder"));
        // Every insertion or removal in the name re-runs validateForm, which also refreshes the
        // letter in the icon preview.
        nameField.getDocument().addDocumentListener(docListener(() -> validateForm()));
        form.add(wrapFull(nameField, 36));
        form.add(Box.createVerticalStrut(16));

        // Autor
        form.add(sectionLabel(VJLang.t("np.author.title")));
        form.add(Box.createVerticalStrut(6));
        authorField = styledField(VJLang.t("np.author.placeholder"));
        form.add(wrapFull(authorField, 36));
        form.add(Box.createVerticalStrut(16));

        // Opis
        form.add(sectionLabel(VJLang.t("np.desc.title")));
        form.add(Box.createVerticalStrut(6));
        descField = styledField(VJLang.t("np.desc.placeholder"));
        form.add(wrapFull(descField, 36));
        form.add(Box.createVerticalStrut(20));

        // Java
        form.add(makeSep());
        form.add(Box.createVerticalStrut(16));
        form.add(sectionLabel(VJLang.t("np.java.title")));
        form.add(Box.createVerticalStrut(6));
        // The labels carry "  ✓" for versions found in detectedHomes. collect and updateJavaStatus
        // recover the version by keeping only the digits.
        String[] verLabels = buildVersionLabels();
        javaCombo = new JComboBox<>(verLabels);
        styleCombo(javaCombo);
        // Fires on each selection change. The initial status is set by the explicit call further
        // down, because no change event occurs at construction.
        javaCombo.addActionListener(e -> updateJavaStatus());
        javaStatusLabel = new JLabel(VJLang.t("np.java.checking"));
        javaStatusLabel.setFont(new Font("Monospaced", Font.PLAIN, 11));
        installBtn = new JButton(VJLang.t("np.java.install"));
        installBtn.setBackground(new Color(ACCENT.getRed(),ACCENT.getGreen(),ACCENT.getBlue(),40));
        installBtn.setForeground(ACCENT);
        installBtn.setFont(new Font("Monospaced", Font.BOLD, 10));
        installBtn.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(ACCENT.getRed(),ACCENT.getGreen(),ACCENT.getBlue(),80),1),
            new EmptyBorder(3,8,3,8)));
        installBtn.setFocusPainted(false);
        installBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        installBtn.setContentAreaFilled(false); installBtn.setOpaque(true);
        // Hidden at first; updateJavaStatus shows it only when the selected version has no
        // detected home.
        installBtn.setVisible(false);
        // Opens the system browser; any failure, including an unsupported Desktop, is swallowed
        // and nothing is shown.
        installBtn.addActionListener(e -> { try { java.awt.Desktop.getDesktop().browse(new java.net.URI("https://adoptium.net/temurin/releases/")); } catch (Exception ex) { /* ignored */ } });
        JPanel jvRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        jvRow.setOpaque(false);
        jvRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        jvRow.add(javaCombo); jvRow.add(javaStatusLabel); jvRow.add(installBtn);
        jvRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.add(jvRow);
        updateJavaStatus();
        form.add(Box.createVerticalStrut(20));

        // Tryb
        form.add(makeSep());
        form.add(Box.createVerticalStrut(16));
        form.add(sectionLabel(VJLang.t("np.rendering.title")));
        form.add(Box.createVerticalStrut(8));
        rb2d = styledRadio(VJLang.t("np.rendering.2d"));
        rb3d = styledRadio(VJLang.t("np.rendering.3d"));
        // With rb2d preselected, the starting state needs every extra options panel hidden and the
        // plugin list shown, which the setVisible calls below set up by hand.
        rb2d.setSelected(true);
        ButtonGroup bgR = new ButtonGroup(); bgR.add(rb2d); bgR.add(rb3d);
        JPanel renderingRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        renderingRow.setOpaque(false);
        renderingRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        renderingRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        renderingRow.add(rb2d); renderingRow.add(Box.createHorizontalStrut(24)); renderingRow.add(rb3d);

        // Opcja Minecraft — tylko gdy plugin Minecraft Dev aktywny
        boolean mcPluginActive = plugin.PluginManager.isMinecraftDevActive();
        if (mcPluginActive) {
            rbMinecraft = styledRadio(VJLang.t("np.rendering.mc"));
            bgR.add(rbMinecraft);
            renderingRow.add(Box.createHorizontalStrut(24));
            renderingRow.add(rbMinecraft);
        }

        // Opcja WorldMap Creator — tylko gdy plugin aktywny
        if (plugin.PluginManager.isWorldMapCreatorActive()) {
            rbWorldMap = styledRadio(worldmap.WMLang.t("np.rendering.wm"));
            bgR.add(rbWorldMap);
            renderingRow.add(Box.createHorizontalStrut(24));
            renderingRow.add(rbWorldMap);
        }

        // Opcja Map 3D Creator — tylko gdy plugin aktywny
        if (plugin.PluginManager.isMap3DCreatorActive()) {
            rbMap3D = styledRadio(map3d.Map3DLang.t("np.rendering.m3d"));
            bgR.add(rbMap3D);
            renderingRow.add(Box.createHorizontalStrut(24));
            renderingRow.add(rbMap3D);
        }

        form.add(renderingRow);

        // Panel opcji WorldMap — wysuw­any gdy wybrano worldMap
        wmPanel = buildWorldMapOptionsPanel();
        wmPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        wmPanel.setVisible(false);
        form.add(Box.createVerticalStrut(6));
        form.add(wmPanel);

        // Panel opcji Map 3D — wysuwany gdy wybrano map3D
        m3dPanel = buildMap3DOptionsPanel();
        m3dPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m3dPanel.setVisible(false);
        form.add(Box.createVerticalStrut(6));
        form.add(m3dPanel);

        // Panel opcji Minecraft — wysuw­any (niewidoczny domyślnie)
        form.add(Box.createVerticalStrut(10));
        mcOptionsPanel = buildMinecraftOptionsPanel();
        mcOptionsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        mcOptionsPanel.setVisible(false);
        form.add(mcOptionsPanel);

        // A single listener serves all mode buttons. ActionEvents come from user clicks, not from
        // the setSelected call above, so the initial hidden state has to be set explicitly.
        ActionListener renderingModeListener = e -> onRenderingModeChanged();
        rb2d.addActionListener(renderingModeListener);
        rb3d.addActionListener(renderingModeListener);
        if (rbMinecraft != null) rbMinecraft.addActionListener(renderingModeListener);
        if (rbWorldMap  != null) rbWorldMap.addActionListener(renderingModeListener);
        if (rbMap3D     != null) rbMap3D.addActionListener(renderingModeListener);

        // Pluginy — ukrywane w trybach MC / WorldMap / Map 3D
        form.add(makeSep());
        pluginsSection = new JPanel();
        pluginsSection.setLayout(new BoxLayout(pluginsSection, BoxLayout.Y_AXIS));
        pluginsSection.setOpaque(false);
        pluginsSection.setAlignmentX(Component.LEFT_ALIGNMENT);
        pluginsSection.add(Box.createVerticalStrut(16));
        pluginsSection.add(sectionLabel(VJLang.t("np.plugins.title")));
        pluginsSection.add(Box.createVerticalStrut(8));

        // An empty list shows the "none" label. A non-empty list in which every entry is invalid
        // shows the "novalid" label instead, checked after the loop.
        List<PluginInfo> availablePlugins = PluginManager.listPlugins();
        if (availablePlugins.isEmpty()) {
            JLabel noPlugins = new JLabel(VJLang.t("np.plugins.none"));
            noPlugins.setFont(new Font("Arial", Font.ITALIC, 12));
            noPlugins.setForeground(FG_MUTED);
            noPlugins.setAlignmentX(Component.LEFT_ALIGNMENT);
            pluginsSection.add(noPlugins);
        } else {
            for (PluginInfo pl : availablePlugins) {
                // Invalid plugins get no checkbox and no pluginChecks entry, so they cannot reach
                // selectedPlugins.
                if (!pl.valid) continue;
                JCheckBox cb = styledCheckBox(pl.name + "  —  " + pl.description);
                cb.setAlignmentX(Component.LEFT_ALIGNMENT);
                pluginChecks.put(pl.id, cb);
                pluginsSection.add(cb);
                pluginsSection.add(Box.createVerticalStrut(4));
            }
            if (pluginChecks.isEmpty()) {
                JLabel noValid = new JLabel(VJLang.t("np.plugins.novalid"));
                noValid.setFont(new Font("Arial", Font.ITALIC, 12));
                noValid.setForeground(FG_MUTED);
                noValid.setAlignmentX(Component.LEFT_ALIGNMENT);
                pluginsSection.add(noValid);
            }
        }

        // Przycisk pobierania kolejnych rozszerzeń
        pluginsSection.add(Box.createVerticalStrut(8));
        JButton downloadMoreBtn = new JButton(VJLang.t("np.plugins.download"));
        downloadMoreBtn.setFont(new Font("Arial", Font.PLAIN, 12));
        downloadMoreBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        downloadMoreBtn.setFocusPainted(false);
        downloadMoreBtn.addActionListener(e -> openExtensionsWebsite());
        pluginsSection.add(downloadMoreBtn);

        form.add(pluginsSection);

        // Lokalizacja
        form.add(Box.createVerticalStrut(20));
        form.add(makeSep());
        form.add(Box.createVerticalStrut(16));
        form.add(sectionLabel(VJLang.t("np.location.title")));
        form.add(Box.createVerticalStrut(6));
        locationField = styledField(VJLang.t("np.location.placeholder"));
        // The field is read-only; only the browse button sets location, and validateForm needs
        // location to be non-null.
        locationField.setEditable(false); locationField.setForeground(FG_MUTED);
        JButton browseBtn = accentOutlineBtn(VJLang.t("np.location.browse"));
        browseBtn.setPreferredSize(new Dimension(110, 36));
        browseBtn.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setDialogTitle(VJLang.t("np.location.chooser"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                // The chosen directory itself becomes the project location. Its path is echoed in
                // full, and the text turns to the primary colour to mark a real value.
                location = fc.getSelectedFile();
                locationField.setText(location.getAbsolutePath());
                locationField.setForeground(FG_PRIMARY);
                validateForm();
            }
        });
        JPanel locRow = new JPanel(new BorderLayout(8, 0));
        locRow.setOpaque(false);
        locRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        locRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        locRow.add(locationField, BorderLayout.CENTER);
        locRow.add(browseBtn, BorderLayout.EAST);
        form.add(locRow);
        form.add(Box.createVerticalGlue());

        JScrollPane scroll = new JScrollPane(form);
        scroll.setBorder(null);
        scroll.setBackground(BG_DARK);
        scroll.getViewport().setBackground(BG_DARK);
        scroll.getVerticalScrollBar().setUnitIncrement(14);
        scroll.getHorizontalScrollBar().setVisible(false);
        return scroll;
    }

    // MINECRAFT OPTIONS PANEL
    private static final String[] MC_VERSIONS = {
        "1.21.8", "1.21.4", "1.21.1", "1.21",
        "1.20.6", "1.20.4", "1.20.1",
        "1.19.4"
    };

    /** Buduje panel opcji WorldMap Creator — skala. */
    private JPanel buildWorldMapOptionsPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        p.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(ACCENT.getRed(),ACCENT.getGreen(),ACCENT.getBlue(),90), 1),
            new EmptyBorder(10,12,10,12)));

        JLabel info = new JLabel(worldmap.WMLang.t("np.wm.hint"));
        info.setFont(new Font("Arial", Font.ITALIC, 11));
        info.setForeground(FG_SECONDARY);
        info.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(info);
        p.add(Box.createVerticalStrut(8));

        // One label per scale preset, index for index. collect depends on this matching when it
        // maps the combo index back to SCALE_PRESETS.
        String[] labels = new String[worldmap.WorldMapProject.SCALE_PRESETS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = worldmap.WorldMapProject.scaleLabel(worldmap.WorldMapProject.SCALE_PRESETS[i]);
        }
        wmScaleCombo = new JComboBox<>(labels);
        styleCombo(wmScaleCombo);
        // Preselects the entry whose label is exactly "1:1". If several match the last one wins;
        // if none match, the combo stays on its first item.
        for (int i = 0; i < labels.length; i++) {
            if ("1:1".equals(labels[i])) wmScaleCombo.setSelectedIndex(i);
        }
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel l = new JLabel(worldmap.WMLang.t("np.wm.scale"));
        l.setFont(new Font("Arial", Font.PLAIN, 12));
        l.setForeground(FG_PRIMARY);
        row.add(l);
        row.add(wmScaleCombo);
        p.add(row);
        p.add(Box.createVerticalStrut(4));
        JLabel hint = new JLabel(worldmap.WMLang.t("np.wm.scale.hint"));
        hint.setFont(new Font("Arial", Font.ITALIC, 11));
        hint.setForeground(FG_MUTED);
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(hint);
        return p;
    }

    /** Buduje panel opcji Map 3D Creator — baza mapy. */
    private JPanel buildMap3DOptionsPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        p.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(ACCENT.getRed(),ACCENT.getGreen(),ACCENT.getBlue(),90), 1),
            new EmptyBorder(10,12,10,12)));

        JLabel info = new JLabel(map3d.Map3DLang.t("np.m3d.hint"));
        info.setFont(new Font("Arial", Font.ITALIC, 11));
        info.setForeground(FG_SECONDARY);
        info.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(info);
        p.add(Box.createVerticalStrut(8));

        // Offers every BaseMapType in enum order and preselects AIR, matching the map3dBase
        // default.
        m3dBaseCombo = new JComboBox<>(BaseMapType.values());
        styleCombo(m3dBaseCombo);
        m3dBaseCombo.setPreferredSize(new Dimension(280, 32));
        m3dBaseCombo.setSelectedItem(BaseMapType.AIR);
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel l = new JLabel(map3d.Map3DLang.t("np.m3d.base"));
        l.setFont(new Font("Arial", Font.PLAIN, 12));
        l.setForeground(FG_PRIMARY);
        row.add(l);
        row.add(m3dBaseCombo);
        p.add(row);
        p.add(Box.createVerticalStrut(4));
        JLabel desc = new JLabel();
        desc.setFont(new Font("Arial", Font.ITALIC, 11));
        desc.setForeground(FG_MUTED);
        desc.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Wiersz źródła — pokazywany tylko gdy baza wymaga źródła
        m3dSourceRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        m3dSourceRow.setOpaque(false);
        m3dSourceRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel sl = new JLabel(map3d.Map3DLang.t("np.m3d.source"));
        sl.setFont(new Font("Arial", Font.PLAIN, 12));
        sl.setForeground(FG_PRIMARY);
        JButton browse = accentOutlineBtn(map3d.Map3DLang.t("np.m3d.source.browse"));
        browse.setPreferredSize(new Dimension(110, 30));
        m3dSourceLabel = new JLabel(map3d.Map3DLang.t("np.m3d.source.none"));
        m3dSourceLabel.setFont(new Font("Arial", Font.ITALIC, 11));
        m3dSourceLabel.setForeground(FG_MUTED);
        browse.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            fc.setDialogTitle(map3d.Map3DLang.t("np.m3d.source.chooser"));
            // Directories are accepted so the user can navigate into them and can also pick one,
            // since the mode is FILES_AND_DIRECTORIES. Other entries appear only when
            // WorldBase.isSource says they are sources.
            fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                public boolean accept(File f) {
                    return f.isDirectory() || WorldBase.isSource(f);
                }
                public String getDescription() { return map3d.Map3DLang.t("np.m3d.source.chooser"); }
            });
            // Cancelling leaves any earlier pick and label untouched.
            if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
            File f = fc.getSelectedFile();
            // The choice is checked again, because the chooser can return a name typed by hand
            // that the filter never saw. A rejected choice also clears any earlier valid pick.
            if (WorldBase.isSource(f)) {
                m3dSourcePick = f;
                // The translated "np.m3d.source.ok" text is used as a format string, with the file
                // name as its only argument; the full path goes into the tooltip.
                m3dSourceLabel.setText(String.format(map3d.Map3DLang.t("np.m3d.source.ok"), f.getName()));
                m3dSourceLabel.setForeground(GREEN);
                m3dSourceLabel.setToolTipText(f.getAbsolutePath());
            } else {
                m3dSourcePick = null;
                m3dSourceLabel.setText(map3d.Map3DLang.t("np.m3d.source.bad"));
                m3dSourceLabel.setForeground(RED);
            }
            // The pick decides whether a source-needing base may be confirmed, so the button state
            // is recomputed.
            validateForm();
        });
        m3dSourceRow.add(sl);
        m3dSourceRow.add(browse);
        m3dSourceRow.add(m3dSourceLabel);

        // Edytor terenu — miniatura + podsumowanie +
        // przycisk konfiguracji otwierający okno ustawień.
        m3dTerrainRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        m3dTerrainRow.setOpaque(false);
        m3dTerrainRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel tl = new JLabel(map3d.Map3DLang.t("np.m3d.terrain"));
        tl.setFont(new Font("Arial", Font.PLAIN, 12));
        tl.setForeground(FG_PRIMARY);

        m3dTerrainThumb = new JLabel();
        m3dTerrainThumb.setPreferredSize(new Dimension(64, 64));
        m3dTerrainThumb.setBorder(BorderFactory.createLineBorder(
            new Color(ACCENT.getRed(), ACCENT.getGreen(), ACCENT.getBlue(), 90), 1));

        JButton config = accentOutlineBtn(map3d.Map3DLang.t("np.m3d.terrain.config"));
        config.setPreferredSize(new Dimension(160, 30));

        m3dTerrainSummary = new JLabel(TerrainSetupDialog.summary(map3dTerrain));
        m3dTerrainSummary.setFont(new Font("Arial", Font.ITALIC, 11));
        m3dTerrainSummary.setForeground(FG_MUTED);

        JPanel tcol = new JPanel();
        tcol.setOpaque(false);
        tcol.setLayout(new BoxLayout(tcol, BoxLayout.Y_AXIS));
        config.setAlignmentX(Component.LEFT_ALIGNMENT);
        m3dTerrainSummary.setAlignmentX(Component.LEFT_ALIGNMENT);
        tcol.add(config);
        tcol.add(Box.createVerticalStrut(6));
        tcol.add(m3dTerrainSummary);

        // The editor receives the current parameters. A null result means the user backed out, and
        // then the parameters, summary and thumbnail all stay as they were.
        config.addActionListener(e -> {
            TerrainParams np =
                TerrainSetupDialog.edit(this, map3dTerrain, false);
            if (np == null) return;
            map3dTerrain = np;
            m3dTerrainSummary.setText(TerrainSetupDialog.summary(np));
            refreshTerrainThumb();
        });

        m3dTerrainRow.add(tl);
        m3dTerrainRow.add(m3dTerrainThumb);
        m3dTerrainRow.add(tcol);

        // Wiersz źródła + terenu + widoczność + opis odświeżane przy zmianie bazy
        Runnable refreshDesc = () -> {
            BaseMapType b = (BaseMapType) m3dBaseCombo.getSelectedItem();
            desc.setText("<html><body style='width:360px'>"
                + (b == null ? "" : b.description()) + "<br>"
                + map3d.Map3DLang.t("np.m3d.base.hint") + "</body></html>");
            m3dSourceRow.setVisible(b != null && b.needsSource());
            boolean proc = (b != null && b.needsTerrainParams());
            // && binds tighter than ||, so a thumbnail is rendered only for a terrain-using base
            // whose row is about to appear or that has no icon yet. Switching between two
            // terrain-using bases does not start a new render.
            if (proc && !m3dTerrainRow.isVisible() || (proc && m3dTerrainThumb.getIcon() == null)) {
                refreshTerrainThumb();
            }
            m3dTerrainRow.setVisible(proc);
            // Revalidation lets the BoxLayout reclaim or grant space for the rows just shown or
            // hidden.
            p.revalidate();
            // The base choice changes whether a source is required, so the confirm state is
            // recomputed.
            validateForm();
        };
        m3dBaseCombo.addActionListener(e -> refreshDesc.run());

        p.add(desc);
        p.add(Box.createVerticalStrut(8));
        p.add(m3dSourceRow);
        p.add(m3dTerrainRow);
        m3dTerrainRow.setVisible(false);
        // Runs once to match the AIR default. At this point confirmBtn is still null, so the
        // validateForm call inside returns early.
        refreshDesc.run();
        return p;
    }

    /** Regeneruje miniaturę terenu w tle (aktualizacja na EDT). */
    private void refreshTerrainThumb() {
        // Generation counter. If calls 1 and 2 are both in flight and call 1 finishes last, its id
        // 1 no longer equals m3dThumbGen 2 and its image is dropped.
        final int id = ++m3dThumbGen;
        // The worker renders from snap, taken on the event thread when the call starts, not from
        // whatever map3dTerrain holds later.
        final TerrainParams snap = map3dTerrain.copy();
        new javax.swing.SwingWorker<java.awt.image.BufferedImage, Void>() {
            protected java.awt.image.BufferedImage doInBackground() {
                return TerrainSetupDialog.thumbnail(snap, 64);
            }
            protected void done() {
                // done runs on the event dispatch thread, so comparing with m3dThumbGen and
                // setting the icon here needs no extra locking.
                if (id != m3dThumbGen) return; // spóźniony wynik — porzuć
                try {
                    // If rendering threw, get rethrows it, and the exception is ignored so the
                    // label keeps its previous icon.
                    m3dTerrainThumb.setIcon(new ImageIcon(get()));
                } catch (Exception ignored) {}
            }
        }.execute();
    }

    private JPanel buildMinecraftOptionsPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        p.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(ACCENT.getRed(),ACCENT.getGreen(),ACCENT.getBlue(),90), 1),
            new EmptyBorder(10,12,10,12)));

        JLabel info = new JLabel(VJLang.t("np.mc.info"));
        info.setFont(new Font("Arial", Font.ITALIC, 11));
        info.setForeground(FG_SECONDARY);
        info.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(info);
        p.add(Box.createVerticalStrut(4));
        JLabel warn = new JLabel(VJLang.t("np.mc.warn"));
        warn.setFont(new Font("Arial", Font.ITALIC, 11));
        warn.setForeground(new Color(0xe6,0xa0,0x3c));
        warn.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(warn);
        p.add(Box.createVerticalStrut(8));

        // Typ: Plugin / Mod (Mody — placeholder)
        mcKindCombo = new JComboBox<>(new String[] { VJLang.t("np.mc.kind.plugin"), VJLang.t("np.mc.kind.mod") });
        styleCombo(mcKindCombo);
        // Index 1 is the mod entry. It disables the API and version combos, sets the create button
        // straight from the name and location test (false for a mod), and shows an information
        // dialog.
        mcKindCombo.addActionListener(e -> {
            boolean isMod = mcKindCombo.getSelectedIndex() == 1;
            mcApiCombo.setEnabled(!isMod);
            mcVersionCombo.setEnabled(!isMod);
            confirmBtn.setEnabled(!isMod && !nameField.getText().trim().isEmpty() && location != null);
            if (isMod) hintForModComingSoon();
        });

        // API: Paper / Spigot / Bukkit
        mcApiCombo = new JComboBox<>(new String[] { "Paper", "Spigot", "Bukkit" });
        styleCombo(mcApiCombo);

        // Wersja
        mcVersionCombo = new JComboBox<>(MC_VERSIONS);
        styleCombo(mcVersionCombo);

        p.add(formRow(VJLang.t("np.mc.type"), mcKindCombo));
        p.add(Box.createVerticalStrut(6));
        p.add(formRow(VJLang.t("np.mc.api"), mcApiCombo));
        p.add(Box.createVerticalStrut(6));
        p.add(formRow(VJLang.t("np.mc.version"), mcVersionCombo));
        return p;
    }

    private void hintForModComingSoon() {
        JOptionPane.showMessageDialog(this,
            VJLang.t("np.mc.mod.msg"),
            VJLang.t("np.mc.mod.title"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Puts a 90 px label on the left and lets the field fill the rest. The row height is capped at
     * 30 so the BoxLayout does not stretch it vertically.
     */
    private JPanel formRow(String label, javax.swing.JComponent field) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel l = new JLabel(label);
        l.setFont(new Font("Arial", Font.PLAIN, 12));
        l.setForeground(FG_SECONDARY);
        l.setPreferredSize(new Dimension(90, 24));
        row.add(l, BorderLayout.WEST);
        row.add(field, BorderLayout.CENTER);
        return row;
    }

    /**
     * Recomputes every panel's visibility from the current radio state, so the outcome does not
     * depend on which mode was selected before.
     */
    private void onRenderingModeChanged() {
        boolean mc = rbMinecraft != null && rbMinecraft.isSelected();
        boolean wm = rbWorldMap  != null && rbWorldMap.isSelected();
        boolean m3d= rbMap3D     != null && rbMap3D.isSelected();
        mcOptionsPanel.setVisible(mc);
        if (wmPanel != null)  wmPanel.setVisible(wm);
        if (m3dPanel != null) m3dPanel.setVisible(m3d);
        // The plugin list shows only in the plain 2D and 3D modes; any of the three extra modes
        // hides it.
        if (pluginsSection != null) pluginsSection.setVisible(!mc && !wm && !m3d);
        mcOptionsPanel.revalidate(); mcOptionsPanel.repaint();
        // validateForm reruns because its Map 3D source rule applies only while rbMap3D is
        // selected.
        validateForm();
    }

    // FOOTER
    private JPanel buildFooter() {
        JPanel footer = new JPanel(new BorderLayout());
        footer.setBackground(BG_SIDEBAR);
        footer.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1,0,0,0,BORDER), new EmptyBorder(12,24,12,24)));
        JLabel hint = new JLabel(VJLang.t("np.footer.hint"));
        hint.setFont(new Font("Arial", Font.ITALIC, 11));
        hint.setForeground(FG_MUTED);
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        btnRow.setOpaque(false);
        JButton cancelBtn = ghostBtn(VJLang.t("np.footer.cancel"));
        cancelBtn.setPreferredSize(new Dimension(90, 36));
        // Disposing here skips collect, so confirmed stays false.
        cancelBtn.addActionListener(e -> dispose());
        confirmBtn = gradientBtn(VJLang.t("np.footer.create"));
        confirmBtn.setPreferredSize(new Dimension(140, 36));
        // Disabled until validateForm sees a non-blank name and a chosen location.
        confirmBtn.setEnabled(false);
        confirmBtn.addActionListener(e -> collect());
        btnRow.add(cancelBtn); btnRow.add(confirmBtn);
        footer.add(hint, BorderLayout.WEST);
        footer.add(btnRow, BorderLayout.EAST);
        return footer;
    }

    // COLLECT
    private void collect() {
        // Called only from the create button, which validateForm enables. It reads every widget,
        // fills the public result fields, then closes the dialog.
        projectName  = nameField.getText().trim();
        author       = authorField.getText().trim();
        description  = descField.getText().trim();

        String label = (String) javaCombo.getSelectedItem();
        // A null selection falls back to "17". Otherwise only the digits of the label remain, for
        // example "Java 8" gives "8", and that key looks up the detected home.
        javaVersion  = label == null ? "17" : label.replaceAll("[^0-9]","");
        javaHomePath = detectedHomes.get(javaVersion);
        // Any selection other than rb2d first yields "3d". The WorldMap and Map 3D branches then
        // set it again explicitly.
        renderingType= rb2d.isSelected() ? "2d" : "3d";
        editingMode  = "code"; // jedyny dostępny tryb

        minecraftProject = rbMinecraft != null && rbMinecraft.isSelected();
        worldMapProject  = rbWorldMap  != null && rbWorldMap.isSelected();
        if (worldMapProject) {
            // WorldMap zawsze 3D + tryb kodu
            renderingType = "3d";
            editingMode   = "code";
            int i = wmScaleCombo.getSelectedIndex();
            // An index outside the presets, such as -1 when nothing is selected, falls back to
            // scale 1.0.
            worldMapScale = (i >= 0 && i < worldmap.WorldMapProject.SCALE_PRESETS.length)
                ? worldmap.WorldMapProject.SCALE_PRESETS[i] : 1.0;
        }
        map3dProject = rbMap3D != null && rbMap3D.isSelected();
        if (map3dProject) {
            // Map 3D zawsze 3D + tryb kodu (jak WorldMap)
            renderingType = "3d";
            editingMode   = "code";
            BaseMapType b =
                (BaseMapType) m3dBaseCombo.getSelectedItem();
            // A null selection falls back to AIR. The picked source is kept only when the base
            // needs one, and the terrain parameters are nulled when the base does not use them.
            map3dBase = b == null ? BaseMapType.AIR : b;
            map3dBaseSource = map3dBase.needsSource() ? m3dSourcePick : null;
            if (!map3dBase.needsTerrainParams()) map3dTerrain = null;
        }
        if (minecraftProject) {
            // Projekt Minecraft zawsze w trybie kodu
            editingMode = "code";
            String kindSel = (String) mcKindCombo.getSelectedItem();
            // The kind comes from whether the selected label starts with "Mod". The API is
            // lower-cased with Locale.ROOT so "Spigot" becomes "spigot" regardless of the default
            // locale's case rules. The version is the raw combo item.
            mcKind = (kindSel != null && kindSel.startsWith("Mod")) ? "mod" : "plugin";
            String apiSel = (String) mcApiCombo.getSelectedItem();
            mcApi = (apiSel == null) ? "paper" : apiSel.toLowerCase(java.util.Locale.ROOT);
            mcVersion = (String) mcVersionCombo.getSelectedItem();
        }

        // A new list each time, built in pluginChecks insertion order from the ticked boxes.
        selectedPlugins = new ArrayList<>();
        for (Map.Entry<String,JCheckBox> e : pluginChecks.entrySet())
            if (e.getValue().isSelected()) selectedPlugins.add(e.getKey());
        // Set just before dispose, so a caller blocked in the modal setVisible call sees confirmed
        // as true once it returns.
        confirmed = true;
        dispose();
    }

    // JAVA HELPERS
    private String[] buildVersionLabels() {
        // For each CHECK_VERSIONS entry it builds "Java " plus the version, with "  ✓" added when
        // a home was detected, for example "Java 21  ✓".
        List<String> labels = new ArrayList<>();
        for (String v : CHECK_VERSIONS)
            labels.add("Java " + v + (detectedHomes.containsKey(v) ? "  ✓" : ""));
        return labels.toArray(new String[0]);
    }

    /**
     * Guards against running before the combo exists or with no selection. It then reduces the
     * label to digits and shows found in green, or not found in red with the install button.
     */
    private void updateJavaStatus() {
        if (javaCombo == null) return;
        String label = (String) javaCombo.getSelectedItem();
        if (label == null) return;
        String v = label.replaceAll("[^0-9]","");
        if (detectedHomes.containsKey(v)) {
            javaStatusLabel.setText(VJLang.t("np.java.found")); javaStatusLabel.setForeground(GREEN);
            installBtn.setVisible(false);
        } else {
            javaStatusLabel.setText(VJLang.t("np.java.notfound")); javaStatusLabel.setForeground(RED);
            installBtn.setVisible(true);
        }
    }

    // VALIDATION
    private void validateForm() {
        // Rules: the trimmed name must be non-empty and a location must be chosen. In Map 3D mode,
        // a base for which needsSource is true also requires m3dSourcePick.
        boolean ok = nameField != null && !nameField.getText().trim().isEmpty() && location != null;
        // Map 3D z bazą wymagającą źródła → źródło wymagane
        if (ok && rbMap3D != null && rbMap3D.isSelected()
                && m3dBaseCombo != null
                && m3dBaseCombo.getSelectedItem() instanceof BaseMapType bt
                && bt.needsSource()) ok = m3dSourcePick != null;
        // validateForm is reached from refreshDesc while the form is built, before buildFooter
        // creates confirmBtn, so it returns early here.
        if (confirmBtn == null) return; // przed inicjalizacją buildUI
        confirmBtn.setEnabled(ok);
        // Repainting the whole dialog later on the event thread is what refreshes the letter tile
        // in the icon preview after name edits.
        SwingUtilities.invokeLater(() -> repaint());
    }

    /**
     * Small bold monospaced heading in the accent colour at alpha 180, left-aligned so it lines up
     * in the Y-axis BoxLayout.
     */
    private JLabel sectionLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("Monospaced", Font.BOLD, 9));
        l.setForeground(new Color(ACCENT.getRed(),ACCENT.getGreen(),ACCENT.getBlue(),180));
        l.setBorder(new EmptyBorder(0,0,0,0));
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    private JTextField styledField(String placeholder) {
        // The rounded card fill is painted before super.paintComponent, so the text and caret draw
        // on top. setOpaque(false) below keeps the UI delegate from filling a square background
        // over the rounded corners.
        JTextField f = new JTextField() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(BG_CARD); g2.fillRoundRect(0,0,getWidth(),getHeight(),8,8);
                super.paintComponent(g);
            }
        };
        f.setOpaque(false);
        f.putClientProperty("JTextField.placeholderText", placeholder); // FlatLaf hint
        f.setForeground(FG_PRIMARY); f.setCaretColor(ACCENT);
        f.setFont(new Font("Monospaced", Font.PLAIN, 13));
        f.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER,1),
            new EmptyBorder(6,10,6,10)));
        return f;
    }

    /**
     * Caps the height at h while letting the width grow, so the BoxLayout stretches the field
     * across the form without making it taller.
     */
    private JPanel wrapFull(JComponent c, int h) {
        JPanel p = new JPanel(new BorderLayout()); p.setOpaque(false);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(c); return p;
    }

    private JRadioButton styledRadio(String text) {
        JRadioButton r = new JRadioButton(text) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The radio is drawn entirely by hand. The ring is 14 px, the selected dot is 14-8
                // = 6 px at offset 4, centred in the ring, and the text starts at x = 22.
                int s = 14, y = (getHeight()-s)/2;
                g2.setColor(isSelected()?ACCENT:BORDER);
                g2.setStroke(new BasicStroke(1.5f)); g2.drawOval(0,y,s,s);
                if (isSelected()) { g2.setColor(ACCENT); g2.fillOval(4,y+4,s-8,s-8); }
                g2.setColor(isSelected()?FG_PRIMARY:FG_SECONDARY);
                g2.setFont(getFont());
                FontMetrics fm = g2.getFontMetrics();
                g2.drawString(getText(), s+8, (getHeight()+fm.getAscent()-fm.getDescent())/2);
            }
        };
        r.setOpaque(false); r.setFocusPainted(false);
        r.setFont(new Font("Arial", Font.PLAIN, 13));
        // Preferred width is the text width plus 30: 14 for the ring, 8 for the gap and 8 spare,
        // with a fixed height of 26.
        r.setPreferredSize(new Dimension(r.getFontMetrics(r.getFont()).stringWidth(text)+30,26));
        return r;
    }

    private JCheckBox styledCheckBox(String text) {
        JCheckBox c = new JCheckBox(text) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int s = 14, y = (getHeight()-s)/2;
                g2.setColor(isSelected()?ACCENT:BORDER);
                g2.setStroke(new BasicStroke(1.5f)); g2.drawRoundRect(0,y,s,s,4,4);
                if (isSelected()) {
                    g2.setColor(ACCENT); g2.fillRoundRect(2,y+2,s-4,s-4,3,3);
                }
                g2.setColor(isSelected()?FG_PRIMARY:FG_SECONDARY);
                g2.setFont(getFont());
                FontMetrics fm = g2.getFontMetrics();
                g2.drawString(getText(), s+8, (getHeight()+fm.getAscent()-fm.getDescent())/2);
            }
        };
        c.setOpaque(false); c.setFocusPainted(false);
        c.setFont(new Font("Arial", Font.PLAIN, 13));
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
        // Preferred width is the text width plus 30, capped at 560, so a long plugin description
        // such as one 700 px wide is reserved only 560 px.
        c.setPreferredSize(new Dimension(Math.min(560, c.getFontMetrics(c.getFont()).stringWidth(text)+30),22));
        return c;
    }

    private void styleCombo(JComboBox<?> cb) {
        cb.setBackground(BG_CARD); cb.setForeground(FG_PRIMARY);
        cb.setFont(new Font("Monospaced", Font.PLAIN, 13));
        cb.setFocusable(false);
        cb.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER,1), new EmptyBorder(0,4,0,4)));
        cb.setPreferredSize(new Dimension(160, 32));
        // Selected list rows get an accent tint at alpha 60 with primary text; the others use the
        // card colour and secondary text.
        cb.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> l,Object v,int i,boolean sel,boolean foc){
                super.getListCellRendererComponent(l,v,i,sel,foc);
                setBackground(sel ? new Color(ACCENT.getRed(),ACCENT.getGreen(),ACCENT.getBlue(),60) : BG_CARD);
                setForeground(sel ? FG_PRIMARY : FG_SECONDARY);
                setFont(new Font("Monospaced", Font.PLAIN, 13));
                setBorder(new EmptyBorder(5,10,5,10)); return this;
            }
        });
    }

    private JButton gradientBtn(String text) {
        JButton b = new JButton(text) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Content fill and border are turned off below, so this method alone shows the
                // enabled state: a gradient when enabled, a flat grey fill with muted text when
                // disabled.
                if (isEnabled()) { GradientPaint gp=new GradientPaint(0,0,ACCENT,getWidth(),0,ACCENT2); g2.setPaint(gp); }
                else g2.setColor(new Color(0x3d,0x3c,0x3b));
                g2.fillRoundRect(0,0,getWidth(),getHeight(),8,8);
                g2.setColor(isEnabled()?Color.WHITE:FG_MUTED);
                g2.setFont(getFont()); FontMetrics fm=g2.getFontMetrics();
                g2.drawString(getText(),(getWidth()-fm.stringWidth(getText()))/2,(getHeight()+fm.getAscent()-fm.getDescent())/2);
            }
        };
        b.setFont(new Font("Arial", Font.BOLD, 13));
        b.setContentAreaFilled(false); b.setBorderPainted(false); b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); return b;
    }

    /** Outline-button — ramka accent + lekkie wypełnienie. */
    private JButton accentOutlineBtn(String text) {
        JButton b = new JButton(text) {
            // Hover flag toggled by the mouse listener in the instance initializer; the fill goes
            // from alpha 20 to 50 while hovered.
            boolean hov=false;
            { addMouseListener(new MouseAdapter(){
                @Override public void mouseEntered(MouseEvent e){hov=true;repaint();}
                @Override public void mouseExited(MouseEvent e){hov=false;repaint();}}); }
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2=(Graphics2D)g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(hov ? new Color(ACCENT.getRed(),ACCENT.getGreen(),ACCENT.getBlue(),50)
                                : new Color(ACCENT.getRed(),ACCENT.getGreen(),ACCENT.getBlue(),20));
                g2.fillRoundRect(0,0,getWidth(),getHeight(),8,8);
                g2.setColor(new Color(ACCENT.getRed(),ACCENT.getGreen(),ACCENT.getBlue(),160));
                g2.setStroke(new BasicStroke(1.2f)); g2.drawRoundRect(0,0,getWidth()-1,getHeight()-1,8,8);
                g2.setStroke(new BasicStroke(1f));
                g2.setColor(ACCENT); g2.setFont(getFont());
                FontMetrics fm=g2.getFontMetrics();
                g2.drawString(getText(),(getWidth()-fm.stringWidth(getText()))/2,(getHeight()+fm.getAscent()-fm.getDescent())/2);
            }
        };
        b.setFont(new Font("Arial", Font.PLAIN, 12));
        b.setContentAreaFilled(false); b.setBorderPainted(false); b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.setPreferredSize(new Dimension(120,32)); return b;
    }

    private JButton ghostBtn(String text) {
        JButton b = new JButton(text) {
            boolean hov=false;
            { addMouseListener(new MouseAdapter(){
                @Override public void mouseEntered(MouseEvent e){hov=true;repaint();}
                @Override public void mouseExited(MouseEvent e){hov=false;repaint();}}); }
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2=(Graphics2D)g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                // Fully transparent until hovered, then a faint white wash with brighter text.
                g2.setColor(hov?new Color(255,255,255,12):new Color(0,0,0,0));
                g2.fillRoundRect(0,0,getWidth(),getHeight(),8,8);
                g2.setColor(hov?FG_SECONDARY:FG_MUTED); g2.setFont(getFont());
                FontMetrics fm=g2.getFontMetrics();
                g2.drawString(getText(),(getWidth()-fm.stringWidth(getText()))/2,(getHeight()+fm.getAscent()-fm.getDescent())/2);
            }
        };
        b.setFont(new Font("Arial", Font.PLAIN, 12));
        b.setContentAreaFilled(false); b.setBorderPainted(false); b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); return b;
    }

    private JPanel stepItem(int num, String label) {
        JPanel p = new JPanel() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2=(Graphics2D)g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                // The 18 px circle badge is vertically centred. The number is centred inside it,
                // and the label starts 8 px to its right.
                int r=18;
                g2.setColor(new Color(ACCENT.getRed(),ACCENT.getGreen(),ACCENT.getBlue(),30));
                g2.fillOval(0,(getHeight()-r)/2,r,r);
                g2.setColor(ACCENT); g2.setStroke(new BasicStroke(1f));
                g2.drawOval(0,(getHeight()-r)/2,r,r);
                g2.setFont(new Font("Monospaced",Font.BOLD,10));
                FontMetrics fm=g2.getFontMetrics();
                String n=String.valueOf(num);
                g2.drawString(n,(r-fm.stringWidth(n))/2,(getHeight()+fm.getAscent()-fm.getDescent())/2);
                g2.setFont(new Font("Arial",Font.PLAIN,12));
                g2.setColor(FG_SECONDARY);
                g2.drawString(label,r+8,(getHeight()+g2.getFontMetrics().getAscent()-g2.getFontMetrics().getDescent())/2);
            }
        };
        p.setOpaque(false); p.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE,26)); return p;
    }

    private JSeparator makeSep() {
        JSeparator sep = new JSeparator();
        sep.setForeground(BORDER); sep.setBackground(BORDER);
        // Height capped at 1 so the BoxLayout gives the separator a single line instead of spare
        // vertical space.
        sep.setMaximumSize(new Dimension(Integer.MAX_VALUE,1));
        sep.setAlignmentX(Component.LEFT_ALIGNMENT); return sep;
    }

    /**
     * Wraps a Runnable so any document change (insert, remove or attribute change) triggers the
     * same action.
     */
    private javax.swing.event.DocumentListener docListener(Runnable r) {
        return new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e){r.run();}
            public void removeUpdate(javax.swing.event.DocumentEvent e){r.run();}
            public void changedUpdate(javax.swing.event.DocumentEvent e){r.run();}
        };
    }

private void openExtensionsWebsite() {
        // When NetGuard.check returns false nothing is opened. A browse failure is reported with
        // the exception message appended to the translated error text.
        if (!NetGuard.check(this)) return;
        try {
            java.awt.Desktop.getDesktop().browse(new java.net.URI(
                net.VJSite.EXTENSIONS_URL));
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                VJLang.t("np.plugins.download.error") + ex.getMessage(),
                VJLang.t("home.ext.error.title"), JOptionPane.ERROR_MESSAGE);
        }
    }

}
