/*
 * Builds a modal, dark-themed form that collects the settings for a new project and exposes them
 * as public fields once the user confirms. The constructor first scans the machine for installed
 * JDKs into detectedHomes, then builds the widgets, whose version list and status label read that
 * map. It ends by running validateForm, so the create button starts disabled. Typing a name or
 * choosing a folder reruns validateForm, and the button is enabled only with a non-blank name and
 * a chosen location. Pressing it copies the choices into the result fields, sets confirmed and
 * disposes the dialog, while cancelling or closing disposes without setting confirmed.
 */
package project;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The dialog is modal, so setVisible(true) blocks the caller until dispose runs, after which the
 * public result fields can be read.
 */
@Deprecated
public class NewProjectDialog extends JDialog {

    // ===== Resultado =====
    public String  projectName;
    public String  javaVersion;
    /**
     * Home of the detected JDK whose major version equals javaVersion, or null when no JDK of that
     * version was found.
     */
    public String  javaHomePath;
    public String  renderingType;
    public String  editingMode;
    /**
     * Set only by the Browse chooser, because the location text field is read-only, so picking a
     * folder is the one way to satisfy the location half of the form check.
     */
    public File    location;
    /**
     * Stays false when the dialog is cancelled or closed with the window button; only collect sets
     * it.
     */
    public boolean confirmed = false;

    // ===== Campos =====
    private JTextField     nameField;
    private JComboBox<String> javaVersionCombo;
    private JLabel            javaStatusLabel;
    private JButton           installBtn;
    private JRadioButton      rb2d, rb3d;
    private JRadioButton      rbCode, rbBlocks;
    private JTextField        locationField;
    private JButton           confirmBtn;

    // Versions to check
    private static final String[] CHECK_VERSIONS = {"8", "11", "17", "21"};

    /**
     * Maps a major version string such as "17" to a JDK home folder; the running JVM is inserted
     * first and is never replaced, because the folder scan skips versions already present.
     */
    private final Map<String, String> detectedHomes = new LinkedHashMap<>();

    /**
     * Opened in the system browser by the Install button; if browsing throws, the address is shown
     * in an information box instead.
     */
    private static final String ADOPTIUM_URL =
        "https://adoptium.net/temurin/releases/";

    // ===== Paleta =====
    private static final Color BG  = new Color(34, 33, 32);
    private static final Color BG2 = new Color(46, 45, 44);
    private static final Color BG3 = new Color(58, 57, 55);
    private static final Color FG  = new Color(227, 226, 225);
    private static final Color FG2 = new Color(131, 130, 129);
    private static final Color ACC = new Color(255, 210, 88);
    private static final Color BDR = new Color(65, 64, 62);

    public NewProjectDialog(JDialog parent) {
        super(parent, "New Project", true);
        setSize(610, 590);
        setLocationRelativeTo(parent);
        setResizable(false);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        getContentPane().setBackground(BG);

        // Must run before buildUI, because buildVerLabels and updateJavaStatus read detectedHomes.
        detectJava();
        buildUI();
        // Runs after buildUI because it reads nameField and confirmBtn, which buildUI creates.
        validateForm();
    }

    // ===== Detecção de Java =====

    private void detectJava() {
        String curr = System.getProperty("java.version");
        // For example "17.0.2" gives 17 and "1.8.0_292" gives 8; the running JVM's major version
        // is recorded even when it is not one of CHECK_VERSIONS, such as 22.
        int major = parseMajor(curr);
        detectedHomes.put(String.valueOf(major), System.getProperty("java.home"));

        // Picks the usual JDK install folders for the platform from the lower-cased os.name
        // property.
        String os = System.getProperty("os.name").toLowerCase();
        String[] bases;
        if (os.contains("win")) {
            bases = new String[]{
                "C:\\Program Files\\Java",
                "C:\\Program Files\\Eclipse Adoptium",
                "C:\\Program Files\\Microsoft",
                "C:\\Program Files\\Amazon Corretto"
            };
        } else if (os.contains("mac")) {
            bases = new String[]{ "/Library/Java/JavaVirtualMachines" };
        } else {
            bases = new String[]{ "/usr/lib/jvm", "/usr/java", "/opt/java" };
        }

        for (String base : bases) {
            File dir = new File(base);
            if (!dir.isDirectory()) continue;
            File[] entries = dir.listFiles();
            // listFiles returns null on an I/O error or denied access, so such a folder is skipped
            // rather than failing the scan.
            if (entries == null) continue;
            for (File entry : entries) {
                if (!entry.isDirectory()) continue;
                String name = entry.getName().toLowerCase();
                for (String v : CHECK_VERSIONS) {
                    // The first folder matching a version wins, in whatever order listFiles
                    // returns entries; later matches for that version are ignored.
                    if (detectedHomes.containsKey(v)) continue;
                    // Matches common JDK folder names: "jdk-17.0.2" gives 17 through the "jdk-17"
                    // test, "jdk1.8.0_202" gives 8 through "jdk1.8", and "java-11-openjdk-amd64"
                    // gives 11 through "-11-".
                    boolean match = name.contains("-" + v + ".")
                                  || name.contains("-" + v + "-")
                                  || name.contains("jdk1." + v)
                                  || name.contains("-1." + v + ".")
                                  || name.contains("jdk-" + v)
                                  || name.contains("jdk" + v)
                                  || name.endsWith("-" + v);
                    if (match) detectedHomes.put(v, entry.getAbsolutePath());
                }
            }
        }
    }

    private int parseMajor(String v) {
        try {
            // For legacy "1.x" strings the single digit after "1." is the major version; otherwise
            // it is the text before the first '.', '+' or '-', so "21+35" gives 21. Any failure,
            // including a null argument, falls back to 17.
            if (v.startsWith("1.")) return Integer.parseInt(v.substring(2, 3));
            return Integer.parseInt(v.split("[.+\\-]")[0]);
        } catch (Exception e) { return 17; }
    }

    // ===== Construção da interface =====

    private void buildUI() {
        setLayout(new BorderLayout());

        // --- Cabeçalho ---
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(new Color(28, 27, 26));
        header.setBorder(new EmptyBorder(16, 24, 16, 24));

        JLabel titleLbl = new JLabel("New Project");
        titleLbl.setFont(new Font("Monospaced", Font.BOLD, 18));
        titleLbl.setForeground(ACC);

        JLabel subLbl = new JLabel("Configure your VisualJava project");
        subLbl.setFont(new Font("Monospaced", Font.PLAIN, 11));
        subLbl.setForeground(FG2);

        JPanel htxt = new JPanel(new BorderLayout(0, 3));
        htxt.setOpaque(false);
        htxt.add(titleLbl, BorderLayout.NORTH);
        htxt.add(subLbl,   BorderLayout.SOUTH);
        header.add(htxt);
        add(header, BorderLayout.NORTH);

        // --- Conteúdo ---
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(BG);
        content.setBorder(new EmptyBorder(12, 24, 12, 24));

        // Project name
        content.add(sectionLbl("Project Name"));
        nameField = field();
        // Every insert or removal in the name reruns validateForm, so the create button follows
        // the text as it is typed.
        nameField.getDocument().addDocumentListener(docListener());
        content.add(wrapRow(nameField, 36));

        // Java Version
        content.add(sectionLbl("Java Version"));
        // Labels read "Java 17", with a check mark appended for detected versions;
        // updateJavaStatus and collect recover the number by stripping every non-digit.
        javaVersionCombo = new JComboBox<>(buildVerLabels());
        styleCombo(javaVersionCombo);

        javaStatusLabel = new JLabel("  ");
        javaStatusLabel.setFont(new Font("Monospaced", Font.PLAIN, 11));

        installBtn = new JButton("Install...");
        installBtn.setBackground(new Color(183, 155, 77));
        installBtn.setForeground(Color.WHITE);
        installBtn.setFocusPainted(false);
        installBtn.setFont(new Font("Monospaced", Font.PLAIN, 10));
        installBtn.setBorder(new EmptyBorder(3, 8, 3, 8));
        // Hidden until updateJavaStatus finds that the selected version has no detected home.
        installBtn.setVisible(false);
        installBtn.addActionListener(e -> {
            try { Desktop.getDesktop().browse(new URI(ADOPTIUM_URL)); }
            catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ADOPTIUM_URL, "Download Java",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        });

        javaVersionCombo.addActionListener(e -> updateJavaStatus());

        JPanel jvRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        jvRow.setOpaque(false);
        // BoxLayout stretches children up to their maximum size, so capping the height lets the
        // row widen without growing taller.
        jvRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        jvRow.add(javaVersionCombo);
        jvRow.add(javaStatusLabel);
        jvRow.add(installBtn);
        content.add(jvRow);

        // Sets the status for the initially selected first entry, because the combo listener only
        // fires on later selection changes.
        updateJavaStatus();

        // Rendering Type
        content.add(sectionLbl("Rendering Type"));
        rb2d = radio("2D Project");
        rb3d = radio("3D Project (WIP)");
        // 2D and code are preselected, so each button group always has one choice and collect
        // never sees both buttons of a group unselected.
        rb2d.setSelected(true);
        ButtonGroup bgR = new ButtonGroup();
        bgR.add(rb2d); bgR.add(rb3d);
        content.add(radioRow(rb2d, rb3d));

        // Editing Mode
        content.add(sectionLbl("Editing Mode"));
        rbCode   = radio("Code (text editor)");
        rbBlocks = radio("Blocks (visual editor)");
        rbCode.setSelected(true);
        ButtonGroup bgM = new ButtonGroup();
        bgM.add(rbCode); bgM.add(rbBlocks);
        content.add(radioRow(rbCode, rbBlocks));

        // Location
        content.add(sectionLbl("Location"));
        locationField = field();
        locationField.setEditable(false);
        JButton browseBtn = new JButton("Browse...");
        browseBtn.setBackground(BG3);
        browseBtn.setForeground(FG);
        browseBtn.setFocusPainted(false);
        browseBtn.setFont(new Font("Monospaced", Font.PLAIN, 12));
        browseBtn.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BDR, 1),
                new EmptyBorder(5, 10, 5, 10)));
        browseBtn.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setDialogTitle("Select project location");
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                location = fc.getSelectedFile();
                locationField.setText(location.getAbsolutePath());
                // Revalidates because location is half of the form check.
                validateForm();
            }
        });
        JPanel locRow = new JPanel(new BorderLayout(6, 0));
        locRow.setOpaque(false);
        locRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        locRow.add(locationField, BorderLayout.CENTER);
        locRow.add(browseBtn,     BorderLayout.EAST);
        content.add(locRow);

        add(content, BorderLayout.CENTER);

        // --- Rodapé ---
        JButton cancelBtn = footerBtn("Cancel", new Color(91, 90, 89));
        confirmBtn = footerBtn("Create Project", new Color(66, 65, 64));
        // Disabled until validateForm sees both a name and a location.
        confirmBtn.setEnabled(false);
        cancelBtn.addActionListener(e -> dispose());
        confirmBtn.addActionListener(e -> collect());

        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 8));
        footer.setBackground(BG);
        footer.setBorder(new MatteBorder(1, 0, 0, 0, BDR));
        footer.add(cancelBtn);
        footer.add(confirmBtn);
        add(footer, BorderLayout.SOUTH);
    }

    /**
     * Copies the selections into the public fields. javaVersion is the label's digits, so "Java
     * 11" with the check mark gives "11", and it is the key into detectedHomes, so javaHomePath is
     * null for undetected versions. location is not set here because the Browse handler already
     * stored it.
     */
    private void collect() {
        projectName = nameField.getText().trim();
        String label = (String) javaVersionCombo.getSelectedItem();
        // A null selection defaults to "17".
        javaVersion  = label == null ? "17" : label.replaceAll("[^0-9]", "");
        javaHomePath = detectedHomes.get(javaVersion);
        renderingType = rb2d.isSelected()   ? "2d"     : "3d";
        editingMode   = rbCode.isSelected() ? "code"   : "blocks";
        confirmed = true;
        dispose();
    }

    // ===== Helpers de interface =====

    private String[] buildVerLabels() {
        List<String> labels = new ArrayList<>();
        for (String v : CHECK_VERSIONS)
            labels.add("Java " + v + (detectedHomes.containsKey(v) ? " \u2713" : ""));
        return labels.toArray(new String[0]);
    }

    /**
     * Shows a green "found" and hides Install when the selected version has a detected home;
     * otherwise it shows a red "not found" and reveals Install.
     */
    private void updateJavaStatus() {
        String label = (String) javaVersionCombo.getSelectedItem();
        if (label == null) return;
        String v = label.replaceAll("[^0-9]", "");
        if (detectedHomes.containsKey(v)) {
            javaStatusLabel.setText("\u2713 found");
            javaStatusLabel.setForeground(new Color(100, 210, 130));
            installBtn.setVisible(false);
        } else {
            javaStatusLabel.setText("not found");
            javaStatusLabel.setForeground(new Color(220, 100, 80));
            installBtn.setVisible(true);
        }
    }

    private void validateForm() {
        // The name is trimmed, so a name made only of spaces keeps the button disabled.
        boolean ok = !nameField.getText().trim().isEmpty() && location != null;
        confirmBtn.setEnabled(ok);
        confirmBtn.setBackground(ok ? new Color(55, 125, 70) : new Color(66, 65, 64));
        confirmBtn.setForeground(ok ? Color.WHITE : new Color(116, 115, 114));
        // The border is replaced only when the form becomes valid.
        if (ok) confirmBtn.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(55, 125, 70).darker(), 1),
                new EmptyBorder(5, 14, 5, 14)));
    }

    /**
     * Any change to the name's document, whether insert, remove or attribute change, reruns the
     * form check.
     */
    private DocumentListener docListener() {
        return new DocumentListener() {
            public void insertUpdate(DocumentEvent e)  { validateForm(); }
            public void removeUpdate(DocumentEvent e)  { validateForm(); }
            public void changedUpdate(DocumentEvent e) { validateForm(); }
        };
    }

    /**
     * Section heading in upper case, left-aligned so it lines up with the other rows stacked in
     * the vertical BoxLayout.
     */
    private JLabel sectionLbl(String t) {
        JLabel l = new JLabel(t.toUpperCase());
        l.setFont(new Font("Monospaced", Font.BOLD, 10));
        l.setForeground(ACC);
        l.setBorder(new EmptyBorder(14, 0, 4, 0));
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    /**
     * Shared text field look: dark background, light text and caret, a one-pixel border and inner
     * padding.
     */
    private JTextField field() {
        JTextField f = new JTextField();
        f.setBackground(BG2);
        f.setForeground(FG);
        f.setCaretColor(FG);
        f.setFont(new Font("Monospaced", Font.PLAIN, 13));
        f.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BDR, 1),
                new EmptyBorder(6, 8, 6, 8)));
        return f;
    }

    /**
     * Wraps a component in a panel capped at height h, so the vertical BoxLayout stretches it only
     * horizontally.
     */
    private JPanel wrapRow(JComponent c, int h) {
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
        p.add(c);
        return p;
    }

    private JRadioButton radio(String t) {
        JRadioButton r = new JRadioButton(t);
        r.setForeground(FG);
        r.setBackground(BG);
        r.setFont(new Font("Monospaced", Font.PLAIN, 12));
        r.setFocusPainted(false);
        return r;
    }

    /**
     * Lays the given buttons out left to right in a row capped at 30 pixels high for the
     * BoxLayout.
     */
    private JPanel radioRow(JRadioButton... btns) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        p.setOpaque(false);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        for (JRadioButton b : btns) p.add(b);
        return p;
    }

    /**
     * The preferred size fixes the combo at 170 by 28 pixels inside its FlowLayout row, and it is
     * made non-focusable.
     */
    private void styleCombo(JComboBox<String> cb) {
        cb.setBackground(BG3);
        cb.setForeground(FG);
        cb.setFont(new Font("Monospaced", Font.PLAIN, 13));
        cb.setFocusable(false);
        cb.setBorder(BorderFactory.createLineBorder(BDR));
        cb.setPreferredSize(new Dimension(170, 28));
    }

    /**
     * The border line is the base colour darkened, the same style validateForm later gives the
     * enabled create button.
     */
    private JButton footerBtn(String t, Color base) {
        JButton b = new JButton(t);
        b.setFont(new Font("Monospaced", Font.BOLD, 12));
        b.setBackground(base);
        b.setForeground(Color.WHITE);
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(base.darker(), 1),
                new EmptyBorder(5, 14, 5, 14)));
        return b;
    }
}
