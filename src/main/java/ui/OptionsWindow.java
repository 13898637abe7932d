/*
 * Builds a modal settings dialog for editor, IDE, game and key-binding options, and stores the
 * values in a per-user Java Preferences node that the static getters at the end also read. The
 * constructor sets the colour fields, builds the widgets and then loads the stored values into
 * them, in that order. Apply copies every widget back into the store and sends the new font to the
 * main frame. When language or theme changed, it also refreshes the main frame, and a running
 * project is then stopped and relaunched. Key-binding edits are different: they go straight to
 * VJKeyBindings when made, so Apply and Cancel do not affect them.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import project.ProjectManager;

/**
 * The dialog's widgets hold values only while it is open; other components read the settings
 * through the static methods, so they see a change only after applyAndClose has written it to
 * PREFS.
 */
public class OptionsWindow extends JDialog {

    // ── Keys in Preferences ───────────────────────────────────────
    public static final String PREF_FONT_SIZE = "editorFontSize";
    public static final String PREF_FONT_FAMILY = "editorFontFamily";
    public static final String PREF_TAB_SIZE = "tabSize";
    public static final String PREF_AUTOCOMPLETE = "autocomplete";
    public static final String PREF_AUTOIMPORT = "autoimport";
    public static final String PREF_AUTOINDENT = "autoindent";
    public static final String PREF_LINE_NUMBERS = "lineNumbers";
    /**
     * Every key has a DEF_ constant below that readers pass as the fallback, so a key that was
     * never written reads as its default.
     */
    public static final String PREF_FPS_CAP = "fpsCap";
    public static final String PREF_CENTER_ORIGIN = "centerOrigin";
    public static final String PREF_MAX_SUGGESTIONS = "maxSuggestions";
    public static final String PREF_OBJECT_BORDERS = "objectBorders";
    public static final String PREF_OBJECT_NAMES = "objectNames";

    // ── Defaults ──────────────────────────────────────────────────
    public static final boolean DEF_OBJECT_BORDERS = true;
    public static final boolean DEF_OBJECT_NAMES = true;
    /**
     * Several defaults also seed SpinnerNumberModel constructors in buildUI, which reject an
     * initial value outside their range: font size must stay in 8..32, tab size in 2..8, max
     * suggestions in 1..20 and the frame cap in 10..240.
     */
    public static final int DEF_FONT_SIZE = 14;
    public static final String DEF_FONT_FAMILY = "Monospaced";
    public static final int DEF_TAB_SIZE = 4;
    public static final boolean DEF_AUTOCOMPLETE = true;
    public static final boolean DEF_AUTOIMPORT = true;
    public static final boolean DEF_AUTOINDENT = true;
    public static final boolean DEF_LINE_NUMBERS = true;
    /**
     * The frame-cap spinner steps by 10 from this value, so 60 moves to 50 or 70.
     */
    public static final int DEF_FPS_CAP = 60;
    public static final boolean DEF_CENTER_ORIGIN = true;
    public static final int DEF_MAX_SUGGESTIONS = 5;

    /**
     * Created in buildUI, ticked from PREFS there and again in loadCurrentValues, saved by
     * applyAndClose and restored to the DEF_ values by resetDefaults.
     */
    private JCheckBox objectBordersCheck;
    private JCheckBox objectNamesCheck;

    // ── Preferences store ─────────────────────────────────────────
    private static final Preferences PREFS = Preferences.userNodeForPackage(OptionsWindow.class);

    // ── Colors (mutable per theme) ────────────────────────────────
    private  Color BG;
    /**
     * The colour fields are assigned only by refreshPalette, which runs once in the constructor
     * before buildUI. Widgets copy them when built, so a theme switch shows up in this dialog only
     * the next time one is opened.
     */
    private  Color BG2;
    private  Color BG3;
    private  Color FG;
    private  Color FG2;
    /**
     * The accent colour is the same in both themes; the dark/light choice changes only the other
     * six.
     */
    private  Color ACC;
    private  Color BORDER;

    /**
     * The owner frame, used for the editor font, the theme refresh, the project manager and the
     * console.
     */
    private MainFrame mainFrame;

    /**
     * Entry order matters: index 0 is English and index 1 is Italian, and both loadCurrentValues
     * and applyAndClose map languages by these indexes.
     */
    private JComboBox<String> langCombo;
    /**
     * Index 0 means dark and index 1 means light; applyAndClose treats index 0 as isDark = true.
     */
    private JComboBox<String> themeCombo;
    private JSpinner fontSizeSpinner;
    private JComboBox<String> fontFamilyCombo;
    private JSpinner tabSizeSpinner;
    private JCheckBox autocompleteCheck;
    private JCheckBox autoimportCheck;
    private JCheckBox autoindentCheck;
    private JCheckBox lineNumbersCheck;
    /**
     * Frame-cap spinner; its value is read as an int and saved under PREF_FPS_CAP.
     */
    private JSpinner fpsCap;
    private JCheckBox centerOriginCheck;
    private JSpinner maxSugSpinner;

    /**
     * The dialog is modal, so opening it blocks input to the main frame until it is disposed by
     * Cancel, Apply or the window close button.
     */
    public OptionsWindow(MainFrame mainFrame) {
        super(mainFrame, VJLang.t("opt.title"), true);
        this.mainFrame = mainFrame;
        // The 680x720 start size can be shrunk by the user down to the 620x560 minimum set below.
        setSize(680, 720);
        setLocationRelativeTo(mainFrame);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(true);
        setMinimumSize(new Dimension(620, 560));
        refreshPalette();  // always compute correct FG/BG from current isDark
        buildUI();
        // Must run after buildUI because it writes into the widgets built there. It replaces the
        // DEF_ values the spinners were created with by the stored ones.
        loadCurrentValues();
    }

    /**
     * Static reader for other components; it returns true until Apply stores a value for the key.
     */
    public static boolean isObjectBorders()
    { return PREFS.getBoolean(PREF_OBJECT_BORDERS, DEF_OBJECT_BORDERS); }
    public static boolean isObjectNames()
    { return PREFS.getBoolean(PREF_OBJECT_NAMES, DEF_OBJECT_NAMES); }

    // ── Refresh color fields for the current theme ────────────────
    private void refreshPalette() {
        // Reads the shared static theme flag at call time, so a dialog built after
        // MainFrame.setDark gets the new palette.
        boolean dark = MainFrame.isDark;
        BG    = dark ? new Color(34, 33, 32)    : new Color(252, 249, 245);
        BG2   = dark ? new Color(46, 45, 44)    : new Color(250, 245, 235);
        BG3   = dark ? new Color(58, 57, 55)    : new Color(240, 233, 220);
        FG    = dark ? new Color(227, 226, 225) : new Color(24, 23, 22);
        FG2   = dark ? new Color(131, 130, 129) : new Color(104, 103, 101);
        ACC   = new Color(255, 210, 88);
        BORDER= dark ? new Color(65, 64, 62)    : new Color(209, 208, 206);
    }

    // ── Build UI ──────────────────────────────────────────────────
    private void buildUI() {
        // Header, tab strip and footer share this darker shade. It is a local captured by the tab
        // click listener below, not a field.
        Color BG_HEADER = MainFrame.isDark ? new Color(22, 21, 20) : new Color(236, 226, 209);
        setLayout(new BorderLayout());
        getContentPane().setBackground(BG);

        // ── Header
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(BG_HEADER);
        header.setBorder(new EmptyBorder(18, 28, 18, 28));

        JPanel htxt = new JPanel(new BorderLayout(0, 4));
        htxt.setOpaque(false);
        // The title uses a fixed near-white colour in both themes because it sits on BG_HEADER
        // rather than BG.
        JLabel titleLbl = new JLabel("⚙  " + VJLang.t("opt.title"));
        titleLbl.setFont(new Font("Arial", Font.BOLD, 20));
        titleLbl.setForeground(new Color(255, 252, 248));
        JLabel subLbl = new JLabel(VJLang.t("opt.subtitle"));
        subLbl.setFont(new Font("Monospaced", Font.PLAIN, 11));
        subLbl.setForeground(FG2);
        htxt.add(titleLbl, BorderLayout.NORTH);
        htxt.add(subLbl, BorderLayout.SOUTH);

        JLabel verBadge = new JLabel("v2.0");
        verBadge.setFont(new Font("Monospaced", Font.BOLD, 11));
        verBadge.setForeground(ACC);
        verBadge.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(ACC, 1),
                new EmptyBorder(2, 8, 2, 8)));

        header.add(htxt, BorderLayout.WEST);
        header.add(verBadge, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        // ── Left vertical tab list + right content
        String[] tabNames = {
            VJLang.t("opt.section.ide"),
            VJLang.t("opt.section.editor"),
            VJLang.t("opt.section.game"),
            VJLang.t("opt.section.keys")
        };
        // Icons pair with tabNames by index. Each tab's index, as a string, is also the name of
        // its card in cardPanel, so tab i shows card "i".
        String[] tabIcons = { "🖥", "✏", "🎮", "⌨" };

        // One card per tab, added under the names "0" to "3" and switched by the tab click
        // handler.
        CardLayout cards = new CardLayout();
        JPanel cardPanel = new JPanel(cards);
        cardPanel.setBackground(BG);

        // ── Content cards
        // Tab IDE
        JPanel idePanel = new JPanel(); idePanel.setLayout(new BoxLayout(idePanel, BoxLayout.Y_AXIS));
        idePanel.setBackground(BG); idePanel.setBorder(new EmptyBorder(16, 20, 16, 20));
        // Only two languages are offered, and their order fixes the index mapping used when
        // loading and applying.
        langCombo = new JComboBox<>(new String[]{
            VJLang.displayName(VJLang.Lang.EN), VJLang.displayName(VJLang.Lang.IT)
        });
        themeCombo = new JComboBox<>(new String[]{ VJLang.t("opt.theme.dark"), VJLang.t("opt.theme.light") });
        // optionCard sets the widget's preferred size to 180x30, so every control on a card row
        // has the same width.
        idePanel.add(optionCard("🌐", VJLang.t("opt.language"), langCombo));
        idePanel.add(Box.createVerticalStrut(10));
        idePanel.add(optionCard("🎨", VJLang.t("opt.theme"), themeCombo));
        // Vertical glue soaks up spare height, so the cards stay at the top instead of spreading
        // down the panel.
        idePanel.add(Box.createVerticalGlue());
        // Styling replaces the combos' renderers; it runs after creation so the items are already
        // in place.
        styleAllCombos(langCombo, themeCombo);

        // Tab Editor
        JPanel editorPanel = new JPanel(); editorPanel.setLayout(new BoxLayout(editorPanel, BoxLayout.Y_AXIS));
        editorPanel.setBackground(BG); editorPanel.setBorder(new EmptyBorder(16, 20, 16, 20));
        String[] fonts = { "Monospaced", "Consolas", "Courier New", "JetBrains Mono", "Fira Code",
            "Source Code Pro", "Hack", "Inconsolata" };
        // loadCurrentValues matches the stored family name against these entries by exact string.
        // A stored name not in this list leaves the first entry selected.
        fontFamilyCombo = new JComboBox<>(fonts);
        // Models are built with int arguments, so the spinners hold Integer values, which the
        // (int) casts in applyAndClose depend on.
        fontSizeSpinner = new JSpinner(new SpinnerNumberModel(DEF_FONT_SIZE, 8, 32, 1));
        tabSizeSpinner = new JSpinner(new SpinnerNumberModel(DEF_TAB_SIZE, 2, 8, 1));
        maxSugSpinner = new JSpinner(new SpinnerNumberModel(DEF_MAX_SUGGESTIONS, 1, 20, 1));
        // styleSpinner sets a preferred size of 80x28, but optionCard runs afterwards and replaces
        // it with 180x30 for these three spinners.
        styleSpinner(fontSizeSpinner); styleSpinner(tabSizeSpinner); styleSpinner(maxSugSpinner);
        autocompleteCheck = styledCheck(VJLang.t("opt.autocomplete"));
        autoimportCheck = styledCheck(VJLang.t("opt.autoimport"));
        autoindentCheck = styledCheck(VJLang.t("opt.autoindent"));
        lineNumbersCheck = styledCheck(VJLang.t("opt.linenumbers"));
        editorPanel.add(optionCard("🔤", VJLang.t("opt.font.family"), fontFamilyCombo));
        editorPanel.add(Box.createVerticalStrut(8));
        editorPanel.add(optionCard("📏", VJLang.t("opt.font.size"), fontSizeSpinner));
        editorPanel.add(Box.createVerticalStrut(8));
        editorPanel.add(optionCard("⇥", VJLang.t("opt.tab.size"), tabSizeSpinner));
        editorPanel.add(Box.createVerticalStrut(8));
        editorPanel.add(optionCard("💡", "Max Suggestions", maxSugSpinner));
        editorPanel.add(Box.createVerticalStrut(12));
        editorPanel.add(toggleCard(autocompleteCheck));
        editorPanel.add(Box.createVerticalStrut(6));
        editorPanel.add(toggleCard(autoimportCheck));
        editorPanel.add(Box.createVerticalStrut(6));
        editorPanel.add(toggleCard(autoindentCheck));
        editorPanel.add(Box.createVerticalStrut(6));
        editorPanel.add(toggleCard(lineNumbersCheck));
        editorPanel.add(Box.createVerticalGlue());
        styleAllCombos(fontFamilyCombo);

        // Tab Game
        JPanel gamePanel = new JPanel(); gamePanel.setLayout(new BoxLayout(gamePanel, BoxLayout.Y_AXIS));
        gamePanel.setBackground(BG); gamePanel.setBorder(new EmptyBorder(16, 20, 16, 20));
        // Range 10..240 in steps of 10, starting at DEF_FPS_CAP.
        fpsCap = new JSpinner(new SpinnerNumberModel(DEF_FPS_CAP, 10, 240, 10));
        styleSpinner(fpsCap);
        centerOriginCheck = styledCheck(VJLang.t("opt.center.origin"));
        gamePanel.add(optionCard("⚡", VJLang.t("opt.fps.cap"), fpsCap));
        gamePanel.add(Box.createVerticalStrut(8));
        gamePanel.add(toggleCard(centerOriginCheck));
        gamePanel.add(Box.createVerticalGlue());

        // Object display toggles
        objectBordersCheck = styledCheck("Object Borders  (show shape outlines)");
        objectNamesCheck   = styledCheck("Object Names    (show labels)");
        // Ticked from PREFS here and again in loadCurrentValues, so both calls leave the same
        // state.
        objectBordersCheck.setSelected(PREFS.getBoolean(PREF_OBJECT_BORDERS, DEF_OBJECT_BORDERS));
        objectNamesCheck.setSelected(PREFS.getBoolean(PREF_OBJECT_NAMES, DEF_OBJECT_NAMES));
        gamePanel.add(Box.createVerticalStrut(6));
        gamePanel.add(toggleCard(objectBordersCheck));
        gamePanel.add(Box.createVerticalStrut(6));
        gamePanel.add(toggleCard(objectNamesCheck));

        // Each scroll pane is an anonymous subclass whose instance initializer removes the border
        // and paints the viewport with BG. The card name "0" matches tab index 0.
        cardPanel.add(new JScrollPane(idePanel)    {{ setBorder(null); getViewport().setBackground(BG); }}, "0");
        cardPanel.add(new JScrollPane(editorPanel) {{ setBorder(null); getViewport().setBackground(BG); }}, "1");
        cardPanel.add(new JScrollPane(gamePanel)   {{ setBorder(null); getViewport().setBackground(BG); }}, "2");
        // The key-bindings card is not wrapped here, because buildKeybindingsPanel gives each of
        // its categories its own scroll pane.
        cardPanel.add(buildKeybindingsPanel(BG), "3");

        // ── Left tab strip
        JPanel tabBar = new JPanel();
        tabBar.setLayout(new BoxLayout(tabBar, BoxLayout.Y_AXIS));
        tabBar.setBackground(BG_HEADER);
        // Fixed 140-pixel width, matching the width of each tab row below.
        tabBar.setPreferredSize(new Dimension(140, 0));
        tabBar.setBorder(new EmptyBorder(12, 0, 12, 0));

        // A one-element array so the anonymous listeners can update the selected index; a plain
        // local captured by an inner class must be effectively final.
        int[] selectedTab = {0};
        // Held so a click can reset every tab before highlighting the clicked one.
        JPanel[] tabBtns = new JPanel[tabNames.length];

        for (int i = 0; i < tabNames.length; i++) {
            final int idx = i;
            JPanel tab = new JPanel(new BorderLayout(8, 0));
            tab.setMaximumSize(new Dimension(140, 48));
            tab.setPreferredSize(new Dimension(140, 48));
            tab.setOpaque(true);
            // Tab 0 starts with the selected look (accent bar, bold white text) because card "0"
            // is the one CardLayout shows first.
            tab.setBackground(idx == 0 ? new Color(40, 39, 38) : new Color(22, 21, 20));
            tab.setBorder(idx == 0 ?
                    BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 3, 0, 0, ACC),
                        new EmptyBorder(0, 13, 0, 8)) :
                    new EmptyBorder(0, 16, 0, 8));
            tab.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            JLabel iconL = new JLabel(tabIcons[i]); iconL.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 15));
            JLabel textL = new JLabel(tabNames[i]);
            textL.setFont(new Font("Arial", idx == 0 ? Font.BOLD : Font.PLAIN, 12));
            textL.setForeground(idx == 0 ? new Color(255, 252, 248) : FG2);

            // Add order matters: the icon becomes component 0 and the text label component 1, and
            // the click handler restyles the text through getComponent(1).
            tab.add(iconL, BorderLayout.WEST);
            tab.add(textL, BorderLayout.CENTER);
            tabBtns[i] = tab;
            tabBar.add(tab);

            tab.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // First returns every tab to the unselected look, so exactly one tab carries
                    // the accent bar after the click.
                    for (int j = 0; j < tabBtns.length; j++) {
                        tabBtns[j].setBackground(BG_HEADER);
                        tabBtns[j].setBorder(new EmptyBorder(0, 16, 0, 8));
                        ((JLabel) tabBtns[j].getComponent(1)).setFont(new Font("Arial", Font.PLAIN, 12));
                        ((JLabel) tabBtns[j].getComponent(1)).setForeground(FG2);
                    }
                    tab.setBackground(idx == 0 ? BG2 : BG_HEADER);
                    // The accent bar is 3 pixels wide and the inner padding is 13, so 3 + 13 = 16
                    // equals the unselected left inset and the text does not shift when selected.
                    tab.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 3, 0, 0, ACC),
                        new EmptyBorder(0, 13, 0, 8)));
                    ((JLabel) tab.getComponent(1)).setFont(new Font("Arial", Font.BOLD, 12));
                    ((JLabel) tab.getComponent(1)).setForeground(new Color(255, 252, 248));
                    // Switches to the card named after this tab's index, then records it so the
                    // hover handlers leave the selected tab's background alone.
                    cards.show(cardPanel, String.valueOf(idx));
                    selectedTab[0] = idx;
                }
                public void mouseEntered(MouseEvent e) {
                    // Hover shading applies only to unselected tabs; mouseExited restores the
                    // unselected background.
                    if (selectedTab[0] != idx) tab.setBackground(new Color(30, 29, 28));
                }
                public void mouseExited(MouseEvent e) {
                    if (selectedTab[0] != idx) tab.setBackground(new Color(22, 21, 20));
                }
            });
        }
        // Glue below the tabs keeps them packed at the top of the strip.
        tabBar.add(Box.createVerticalGlue());

        JPanel centerArea = new JPanel(new BorderLayout());
        centerArea.setBackground(BG);
        centerArea.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, BORDER));
        centerArea.add(cardPanel, BorderLayout.CENTER);

        // Divider size 0 and a disabled split pane give a fixed layout: the user cannot drag the
        // boundary between tab strip and content.
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabBar, centerArea);
        split.setDividerSize(0); split.setEnabled(false); split.setBorder(null);
        add(split, BorderLayout.CENTER);

        // ── Footer
        JButton resetBtn  = footerBtn(VJLang.t("opt.reset"),  new Color(140, 60, 60));
        JButton cancelBtn = footerBtn(VJLang.t("opt.cancel"), new Color(71, 70, 69));
        JButton applyBtn  = footerBtn(VJLang.t("opt.apply"),  new Color(50, 140, 80));
        // Reset only changes the widgets; nothing is stored until Apply, so Cancel after Reset
        // keeps the stored values.
        resetBtn.addActionListener(e -> resetDefaults());
        // Cancel disposes without writing PREFS. Key-binding changes made in the keys tab are
        // already in VJKeyBindings and stay.
        cancelBtn.addActionListener(e -> dispose());
        applyBtn.addActionListener(e -> applyAndClose());

        JLabel noteLabel = new JLabel("★  " + VJLang.t("opt.restart.note"));
        noteLabel.setFont(new Font("Monospaced", Font.ITALIC, 10));
        noteLabel.setForeground(FG2);

        JPanel footer = new JPanel(new BorderLayout());
        footer.setBackground(BG_HEADER);
        footer.setBorder(new EmptyBorder(10, 20, 10, 20));
        JPanel fBtns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        fBtns.setOpaque(false);
        fBtns.add(resetBtn); fBtns.add(cancelBtn); fBtns.add(applyBtn);
        footer.add(noteLabel, BorderLayout.WEST);
        footer.add(fBtns, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);
    }

    // ── Helpers ───────────────────────────────────────────────────
    private JPanel buildKeybindingsPanel(Color bg) {
        // Builds the keys tab: a row of category pill buttons switches a CardLayout of
        // per-category lists, and two buttons reset one or all categories. cats, catLabels, pills
        // and cards correspond by index, with card names "0" to "2".
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(bg);

        VJKeyBindings.Category[] cats = {
            VJKeyBindings.Category.GENERAL, VJKeyBindings.Category.D2, VJKeyBindings.Category.D3
        };
        String[] catLabels = { VJLang.t("keys.cat.general"), VJLang.t("keys.cat.2d"),
                               VJLang.t("keys.cat.3d") };

        CardLayout catCards = new CardLayout();
        JPanel catCardPanel = new JPanel(catCards);
        catCardPanel.setBackground(bg);

        JPanel pills = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        pills.setOpaque(false);
        pills.setBorder(new EmptyBorder(14, 20, 6, 20));

        JButton[] pillBtns = new JButton[cats.length];
        // Index of the shown category, kept in an array so the pill and reset listeners can share
        // and update it.
        int[] activeCat = {0};

        for (int i = 0; i < cats.length; i++) {
            final int idx = i;
            JPanel catPanel = buildKeyCategoryList(cats[i]);
            JScrollPane sc = new JScrollPane(catPanel);
            sc.setBorder(null);
            sc.getViewport().setBackground(bg);
            // Scrolls 16 pixels per wheel notch or arrow click instead of the default single
            // pixel.
            sc.getVerticalScrollBar().setUnitIncrement(16);
            catCardPanel.add(sc, String.valueOf(i));

            JButton pill = new JButton(catLabels[i]);
            pill.setFont(new Font("Monospaced", Font.BOLD, 12));
            pill.setFocusPainted(false);
            pill.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER, 1),
                new EmptyBorder(6, 14, 6, 14)));
            pill.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            pillBtns[i] = pill;
            pills.add(pill);

            pill.addActionListener(e -> {
                activeCat[0] = idx;
                for (int j = 0; j < pillBtns.length; j++) {
                    // The active pill gets a darkened accent background with white text and the
                    // rest get BG3 with FG, so exactly one pill looks selected.
                    pillBtns[j].setBackground(j == idx ? ACC.darker() : BG3);
                    pillBtns[j].setForeground(j == idx ? Color.WHITE : FG);
                }
                catCards.show(catCardPanel, String.valueOf(idx));
            });
        }
        // Clicking the first pill programmatically gives the initial styling and shows card "0".
        // It must come after the loop because the listener walks all of pillBtns, and earlier
        // calls would meet null entries.
        pillBtns[0].doClick();

        // Reset buttons for this panel
        JButton resetCatBtn = footerBtn(VJLang.t("keys.reset.category"), new Color(120, 90, 40));
        // Resetting a category changes VJKeyBindings immediately, independent of Apply or Cancel.
        resetCatBtn.addActionListener(e -> {
            VJKeyBindings.resetCategory(cats[activeCat[0]]);
            catCards.show(catCardPanel, String.valueOf(activeCat[0]));
            // rebuild all category views
            catCardPanel.removeAll();
            // All category lists are rebuilt because each row's shortcut button copied its text
            // when built and would otherwise still show the old keys.
            for (int i = 0; i < cats.length; i++) {
                JPanel catPanel = buildKeyCategoryList(cats[i]);
                JScrollPane sc = new JScrollPane(catPanel);
                sc.setBorder(null); sc.getViewport().setBackground(bg);
                catCardPanel.add(sc, String.valueOf(i));
            }
            catCards.show(catCardPanel, String.valueOf(activeCat[0]));
            // After removeAll and add on a visible container, revalidate recomputes the layout and
            // repaint redraws it.
            catCardPanel.revalidate(); catCardPanel.repaint();
        });

        JButton resetAllBtn = footerBtn(VJLang.t("keys.reset.all"), new Color(140, 60, 60));
        // Restores every binding in VJKeyBindings, then rebuilds all lists the same way and keeps
        // showing the same category.
        resetAllBtn.addActionListener(e -> {
            VJKeyBindings.resetAll();
            int active = activeCat[0];
            catCardPanel.removeAll();
            for (int i = 0; i < cats.length; i++) {
                JPanel catPanel = buildKeyCategoryList(cats[i]);
                JScrollPane sc = new JScrollPane(catPanel);
                sc.setBorder(null); sc.getViewport().setBackground(bg);
                catCardPanel.add(sc, String.valueOf(i));
            }
            catCards.show(catCardPanel, String.valueOf(active));
            catCardPanel.revalidate(); catCardPanel.repaint();
        });

        // Pills sit on the left and the two reset buttons on the right of one row above the lists.
        JPanel pillsRow = new JPanel(new BorderLayout());
        pillsRow.setOpaque(false);
        JPanel resetRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        resetRow.setOpaque(false); resetRow.setBorder(new EmptyBorder(14, 20, 6, 20));
        resetRow.add(resetCatBtn); resetRow.add(resetAllBtn);
        pillsRow.add(pills, BorderLayout.WEST);
        pillsRow.add(resetRow, BorderLayout.EAST);

        root.add(pillsRow, BorderLayout.NORTH);
        root.add(catCardPanel, BorderLayout.CENTER);
        return root;
    }

    private JPanel buildKeyCategoryList(VJKeyBindings.Category cat) {
        // Vertical list of one row per action in the given category.
        JPanel list = new JPanel(); list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setBackground(BG); list.setBorder(new EmptyBorder(4, 20, 16, 20));
        // Walks every action in enum declaration order and keeps those of this category. A
        // category with no actions gives a list holding only the glue.
        for (VJKeyBindings.Action a : VJKeyBindings.Action.values()) {
            if (a.category == cat) {
                list.add(buildKeyRow(a));
                list.add(Box.createVerticalStrut(6));
            }
        }
        list.add(Box.createVerticalGlue());
        return list;
    }

    private JPanel buildKeyRow(VJKeyBindings.Action action) {
        // One row: translated action name on the left, shortcut button and single-action reset
        // button on the right.
        JPanel p = new JPanel(new BorderLayout(10, 0));
        p.setBackground(BG2);
        // The 44-pixel maximum height stops the vertical BoxLayout from stretching rows to fill
        // the list.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        p.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER, 1),
            new EmptyBorder(6, 14, 6, 14)));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel nameL = new JLabel(VJLang.t(action.labelKey));
        nameL.setFont(new Font("Arial", Font.PLAIN, 13));
        nameL.setForeground(FG);

        // Shortcut display button
        JButton shortcutBtn = new JButton(VJKeyBindings.display(action));
        shortcutBtn.setFont(new Font("Monospaced", Font.BOLD, 12));
        shortcutBtn.setForeground(FG); shortcutBtn.setBackground(BG3);
        shortcutBtn.setFocusPainted(false);
        shortcutBtn.setPreferredSize(new Dimension(150, 28));
        shortcutBtn.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER, 1),
            new EmptyBorder(2, 8, 2, 8)));
        shortcutBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Clicking opens the capture dialog, which updates this button's text only if a new key is
        // accepted.
        shortcutBtn.addActionListener(e -> captureNewShortcut(action, shortcutBtn));

        JButton resetBtn = new JButton("↺");
        resetBtn.setToolTipText(VJLang.t("keys.reset"));
        resetBtn.setFont(new Font("Monospaced", Font.BOLD, 13));
        resetBtn.setForeground(FG2); resetBtn.setBackground(BG3);
        resetBtn.setFocusPainted(false);
        resetBtn.setPreferredSize(new Dimension(32, 28));
        resetBtn.setBorder(BorderFactory.createLineBorder(BORDER, 1));
        resetBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Restores this action alone, then refreshes the button text from VJKeyBindings so the row
        // shows the restored key.
        resetBtn.addActionListener(e -> {
            VJKeyBindings.reset(action);
            shortcutBtn.setText(VJKeyBindings.display(action));
        });

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        right.setOpaque(false);
        right.add(shortcutBtn); right.add(resetBtn);

        p.add(nameL, BorderLayout.WEST); p.add(right, BorderLayout.EAST);
        return p;
    }

    private void captureNewShortcut(VJKeyBindings.Action action, JButton targetBtn) {
        // A modal child of this dialog; setVisible at the end blocks until one of the dispose
        // calls in the key listener or the window close button ends it.
        JDialog capture = new JDialog(this, VJLang.t("keys.press.title"), true);
        capture.setSize(360, 130);
        capture.setLocationRelativeTo(this);
        capture.getContentPane().setBackground(BG2);
        capture.setLayout(new BorderLayout());
        capture.setUndecorated(false);

        JLabel info = new JLabel(VJLang.t("keys.press.prompt"), SwingConstants.CENTER);
        info.setFont(new Font("Monospaced", Font.PLAIN, 13));
        info.setForeground(FG);
        capture.add(info, BorderLayout.CENTER);

        JLabel conflictL = new JLabel(" ", SwingConstants.CENTER);
        conflictL.setFont(new Font("Monospaced", Font.PLAIN, 11));
        conflictL.setForeground(new Color(220, 110, 90));
        capture.add(conflictL, BorderLayout.SOUTH);

        // The root pane must be focusable to receive key events, since the dialog contains only
        // labels.
        capture.getRootPane().setFocusable(true);
        capture.getRootPane().addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Escape closes without changing the binding. Because it is checked first, Escape
                // itself can never be captured as a shortcut.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    capture.dispose();
                    return;
                }
                // Ignore pure modifier presses
                if (e.getKeyCode() == KeyEvent.VK_SHIFT
                        || e.getKeyCode() == KeyEvent.VK_CONTROL
                        || e.getKeyCode() == KeyEvent.VK_ALT
                        || e.getKeyCode() == KeyEvent.VK_META) return;
                // Key code plus the modifiers held at the time. Holding Ctrl and pressing S gives
                // one stroke for Ctrl+S, since the Ctrl press alone returned above.
                KeyStroke ks = KeyStroke.getKeyStrokeForEvent(e);
                // Looks for another action in the same category bound to this stroke, excluding
                // the action being edited, so re-entering its current key is not a conflict.
                VJKeyBindings.Action conflict =
                    VJKeyBindings.findConflict(action.category, ks, action);
                // On a conflict the dialog stays open with the clashing action's name shown, so
                // the user can press another key or Escape.
                if (conflict != null) {
                    conflictL.setText(VJLang.t("keys.conflict") + VJLang.t(conflict.labelKey));
                    return;
                }
                // The accepted stroke is stored in VJKeyBindings at once, not when the options are
                // applied.
                VJKeyBindings.set(action, ks);
                targetBtn.setText(VJKeyBindings.display(action));
                capture.dispose();
            }
        });
        capture.setVisible(true);
    }

    private JPanel optionCard(String icon, String label, JComponent widget) {
        JPanel p = new JPanel(new BorderLayout(10, 0));
        // Wraps a labelled control in a bordered card; the 52-pixel maximum height keeps BoxLayout
        // from stretching it.
        p.setBackground(BG2); p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));
        p.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER, 1),
            new EmptyBorder(10, 14, 10, 14)));
        // Every card uses LEFT_ALIGNMENT so the vertical BoxLayout lines them up on one left edge.
        p.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        left.setOpaque(false);
        JLabel iconL = new JLabel(icon); iconL.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 16));
        JLabel labelL = new JLabel(label); labelL.setFont(new Font("Arial", Font.PLAIN, 13)); labelL.setForeground(FG);
        left.add(iconL); left.add(labelL);

        // Overrides any preferred size set earlier, such as the 80x28 from styleSpinner.
        widget.setPreferredSize(new Dimension(180, 30));
        p.add(left, BorderLayout.WEST); p.add(widget, BorderLayout.EAST);
        return p;
    }

    /**
     * Wraps a checkbox in a bordered card of fixed 44-pixel maximum height, with the checkbox on
     * the left.
     */
    private JPanel toggleCard(JCheckBox cb) {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(BG2); p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        p.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER, 1),
            new EmptyBorder(8, 14, 8, 14)));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        cb.setBackground(BG2); p.add(cb, BorderLayout.WEST);
        return p;
    }

    private void loadCurrentValues() {
        // Maps the current language to a combo index; any language without its own case selects
        // index 0.
        langCombo.setSelectedIndex(switch (VJLang.get()) { case RU -> 0; case IT -> 1; default -> 0; });
        // Index 0 is dark and 1 is light, matching the order of the theme combo entries.
        themeCombo.setSelectedIndex(MainFrame.isDark ? 0 : 1);

        // Linear search for the stored family among the combo entries. No match leaves the combo
        // on its first entry.
        String ff = PREFS.get(PREF_FONT_FAMILY, "Monospaced");
        for (int i = 0; i < fontFamilyCombo.getItemCount(); i++)
            if (fontFamilyCombo.getItemAt(i).equals(ff)) { fontFamilyCombo.setSelectedIndex(i); break; }

        // Stored values replace the DEF_ values the spinners were built with.
        fontSizeSpinner.setValue(PREFS.getInt(PREF_FONT_SIZE, DEF_FONT_SIZE));
        tabSizeSpinner.setValue(PREFS.getInt(PREF_TAB_SIZE, DEF_TAB_SIZE));
        maxSugSpinner.setValue(PREFS.getInt(PREF_MAX_SUGGESTIONS, DEF_MAX_SUGGESTIONS));
        autocompleteCheck.setSelected(PREFS.getBoolean(PREF_AUTOCOMPLETE, true));
        autoimportCheck.setSelected(PREFS.getBoolean(PREF_AUTOIMPORT, true));
        autoindentCheck.setSelected(PREFS.getBoolean(PREF_AUTOINDENT, true));
        lineNumbersCheck.setSelected(PREFS.getBoolean(PREF_LINE_NUMBERS, true));
        fpsCap.setValue(PREFS.getInt(PREF_FPS_CAP, DEF_FPS_CAP));
        centerOriginCheck.setSelected(PREFS.getBoolean(PREF_CENTER_ORIGIN, true));
        objectBordersCheck.setSelected(PREFS.getBoolean(PREF_OBJECT_BORDERS, DEF_OBJECT_BORDERS));
        objectNamesCheck.setSelected(PREFS.getBoolean(PREF_OBJECT_NAMES, DEF_OBJECT_NAMES));
    }

    private void applyAndClose() {
        // Index 1 maps to Italian; every other index, including -1 for no selection, maps to
        // English.
        VJLang.Lang newLang = switch (langCombo.getSelectedIndex()) {
            case 1 -> VJLang.Lang.IT;
            default -> VJLang.Lang.EN;
        };
        // Compared before VJLang.set, which is called even when nothing changed.
        boolean langChanged = (newLang != VJLang.get());
        VJLang.set(newLang);

        boolean newDark = (themeCombo.getSelectedIndex() == 0);
        // setDark is called only on a real change, and the flag feeds the refresh below.
        boolean themeChanged = (newDark != MainFrame.isDark);
        if (themeChanged) MainFrame.setDark(newDark);

        // The spinner casts unbox Integer values, which the int-based models in buildUI guarantee.
        String ff = (String) fontFamilyCombo.getSelectedItem();
        int fs = (int) fontSizeSpinner.getValue();
        int ts = (int) tabSizeSpinner.getValue();
        int ms = (int) maxSugSpinner.getValue();
        boolean ac = autocompleteCheck.isSelected();
        boolean ai = autoimportCheck.isSelected();
        boolean ain = autoindentCheck.isSelected();
        boolean ln = lineNumbersCheck.isSelected();

        // Every option is written on Apply, whether changed or not.
        PREFS.putBoolean(PREF_OBJECT_BORDERS, objectBordersCheck.isSelected());
        PREFS.putBoolean(PREF_OBJECT_NAMES, objectNamesCheck.isSelected());

        PREFS.put(PREF_FONT_FAMILY, ff);
        PREFS.putInt(PREF_FONT_SIZE, fs);
        PREFS.putInt(PREF_TAB_SIZE, ts);
        PREFS.putInt(PREF_MAX_SUGGESTIONS, ms);
        PREFS.putBoolean(PREF_AUTOCOMPLETE, ac);
        PREFS.putBoolean(PREF_AUTOIMPORT, ai);
        PREFS.putBoolean(PREF_AUTOINDENT, ain);
        PREFS.putBoolean(PREF_LINE_NUMBERS, ln);
        PREFS.putInt(PREF_FPS_CAP, (int) fpsCap.getValue());
        PREFS.putBoolean(PREF_CENTER_ORIGIN, centerOriginCheck.isSelected());

        // The new font (and the line-number choice) goes to every open editor at once. The other
        // editor options are read by the editors when used.
        mainFrame.applyEditorFont(new Font(ff, Font.PLAIN, fs));

        // The dialog is disposed before the main frame refresh below, so that refresh never
        // touches this window.
        dispose();

        // applyTheme and the toolbar label refresh run only when the language or the theme
        // changed.
        if (langChanged || themeChanged) {
            mainFrame.applyTheme();
            mainFrame.refreshToolbarLabels();
            // Refresh any open ProjectManager dialog, deferred through three
            // nested event-queue passes
            ProjectManager pm = mainFrame.getProjectManager();
            // No project manager means no project dialog to refresh, so the deferred refresh is
            // skipped.
            if (pm != null) {
                SwingUtilities.invokeLater(() ->
                    SwingUtilities.invokeLater(() ->
                        SwingUtilities.invokeLater(() ->
                            pm.refreshProjectDialogPublic()
                        )
                    )
                );
            }
        }
        // Called on every Apply, even when nothing changed, so a running project is always stopped
        // and relaunched.
        restartIfRunning();
    }

    /** If the project is running, stop it, wait, then restart automatically. */
    private void restartIfRunning() {
        // Nothing happens unless a project manager exists and reports a running project.
        ProjectManager pm = mainFrame.getProjectManager();
        if (pm == null || !pm.isRunning()) return;
        // Brief visual feedback
        mainFrame.getConsole().logInfo(VJLang.t("opt.restart.note"));
        // Stop
        pm.stopProject();
        // Restart after a 600 ms delay
        new Timer(600, e -> {
            ((Timer) e.getSource()).stop();
            // Save the current file
            if (mainFrame.getCodeEditor() != null) mainFrame.getCodeEditor().saveCurrentFile();
            // Clear console and relaunch
            mainFrame.getConsole().clear();
            // Runs on the event thread from a timer that stopped itself on its first tick, making
            // it fire once, 600 ms after the stop, with the current file saved and the console
            // cleared first.
            pm.runProject();
        }).start();
    }

    private void resetDefaults() {
        // Index 0 is English and dark in the two combos. Like every other line here, this changes
        // only the widgets until Apply writes them.
        langCombo.setSelectedIndex(0); themeCombo.setSelectedIndex(0);
        fontFamilyCombo.setSelectedItem("Monospaced");
        fontSizeSpinner.setValue(DEF_FONT_SIZE); tabSizeSpinner.setValue(DEF_TAB_SIZE);
        maxSugSpinner.setValue(DEF_MAX_SUGGESTIONS);
        autocompleteCheck.setSelected(true); autoimportCheck.setSelected(true);
        autoindentCheck.setSelected(true); lineNumbersCheck.setSelected(true);
        fpsCap.setValue(DEF_FPS_CAP); centerOriginCheck.setSelected(true);
        objectBordersCheck.setSelected(DEF_OBJECT_BORDERS);
        objectNamesCheck.setSelected(DEF_OBJECT_NAMES);
    }

    private JCheckBox styledCheck(String text) {
        // Styled for the BG2 background of the toggle cards; toggleCard sets that background
        // again.
        JCheckBox cb = new JCheckBox(text);
        cb.setFont(new Font("Monospaced", Font.PLAIN, 13));
        cb.setForeground(FG); cb.setBackground(BG2); cb.setFocusPainted(false);
        return cb;
    }

    private void styleSpinner(JSpinner s) {
        // The 80x28 preferred size holds only for spinners that are not later placed in an
        // optionCard.
        s.setPreferredSize(new Dimension(80, 28));
        s.setBackground(BG3); s.setForeground(FG);
        JComponent editor = s.getEditor();
        // Only the default editor exposes a text field; a spinner with another editor keeps its
        // own text colours.
        if (editor instanceof JSpinner.DefaultEditor de) {
            de.getTextField().setBackground(BG3); de.getTextField().setForeground(FG);
            de.getTextField().setFont(new Font("Monospaced", Font.PLAIN, 13));
            de.getTextField().setBorder(new EmptyBorder(2, 6, 2, 6));
        }
    }

    private void styleAllCombos(JComboBox<?>... combos) {
        // Takes any number of combos and gives each the same colours, font and renderer.
        for (JComboBox<?> cb : combos) {
            cb.setBackground(BG3); cb.setForeground(FG);
            cb.setFont(new Font("Monospaced", Font.PLAIN, 13));
            cb.setFocusable(false); cb.setBorder(BorderFactory.createLineBorder(BORDER));
            cb.setRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList<?> l, Object v,
                                                              int idx, boolean sel, boolean foc) {
                    // The superclass call sets the text for the value first; the lines after it
                    // replace its selection colours with the theme's.
                    super.getListCellRendererComponent(l, v, idx, sel, foc);
                    // The selected row uses the accent darkened twice, which keeps white text
                    // readable on it.
                    setBackground(sel ? ACC.darker().darker() : BG3);
                    setForeground(sel ? Color.WHITE : FG);
                    setFont(new Font("Monospaced", Font.PLAIN, 13));
                    setBorder(new EmptyBorder(4, 8, 4, 8));
                    return this;
                }
            });
        }
    }

    private JButton footerBtn(String text, Color base) {
        // The button's look is derived from one base colour: darker for the fill, twice brighter
        // for the text, and the base itself while hovered.
        JButton b = new JButton(text); b.setFont(new Font("Monospaced", Font.BOLD, 12));
        // Worked example for Apply's base (50, 140, 80): darker scales each channel by 0.7 to (35,
        // 98, 56). Brighter twice divides by 0.7 each time and caps at 255, giving (71, 200, 114)
        // and then (101, 255, 162).
        b.setBackground(base.darker()); b.setForeground(base.brighter().brighter());
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(base, 1), new EmptyBorder(5, 14, 5, 14)));
        // The hover listener switches to the base colour on entry and back to the darker fill on
        // exit.
        b.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { b.setBackground(base); }
            public void mouseExited(MouseEvent e)  { b.setBackground(base.darker()); }
        });
        return b;
    }

    // ── Static option getters for other components ────────────────
    public static int getFontSize()        { return PREFS.getInt(PREF_FONT_SIZE, DEF_FONT_SIZE); }
    /**
     * Each getter reads PREFS directly with the matching default, so it reflects only values
     * stored by Apply.
     */
    public static String getFontFamily()   { return PREFS.get(PREF_FONT_FAMILY, "Monospaced"); }
    public static int getTabSize()         { return PREFS.getInt(PREF_TAB_SIZE, DEF_TAB_SIZE); }
    public static int getMaxSuggestions()  { return PREFS.getInt(PREF_MAX_SUGGESTIONS, DEF_MAX_SUGGESTIONS); }
    public static boolean isAutocomplete() { return PREFS.getBoolean(PREF_AUTOCOMPLETE, true); }
    public static boolean isAutoimport()   { return PREFS.getBoolean(PREF_AUTOIMPORT, true); }
    public static boolean isAutoindent()   { return PREFS.getBoolean(PREF_AUTOINDENT, true); }
    public static boolean isLineNumbers()  { return PREFS.getBoolean(PREF_LINE_NUMBERS, true); }
    public static int getFpsCap()          { return PREFS.getInt(PREF_FPS_CAP, DEF_FPS_CAP); }
    public static boolean isCenterOrigin() { return PREFS.getBoolean(PREF_CENTER_ORIGIN, true); }
}
