package project;
import collab.CollabJson;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

import net.HttpJson;
import net.NetGuard;

import plugin.PluginInfo;
import plugin.PluginManager;
import ui.MainFrame;
import ui.VJLang;

public class ProjectManager {

    // ── State ─────────────────────────────────────────────────────────────────
    private JFrame projectDialog;
    private String  homeView    = "projects"; // "projects" | "extensions"

    // ── Colors ────────────────────────────────────────────────────────────────
    private Color BG_DARK, BG_CARD, BG_CARD_HVR, FG_PRIMARY, FG_SECONDARY, FG_MUTED, BORDER;

    private static final Color ACCENT    = new Color(245, 185, 95);
    private static final Color ACCENT2   = new Color(250, 169, 88);
    private static final Color GREEN     = new Color(34, 197, 94);

    // Card accent colors (cycle)
    private static final Color[] PROJECT_COLORS = {
        new Color(99, 102, 241),
        new Color(139, 92, 246),
        new Color(236, 72, 153),
        new Color(34, 197, 94),
        new Color(59, 130, 246),
        new Color(245, 158, 11),
        new Color(239, 68, 68),
        new Color(20, 184, 166),
    };

    private static final Color RED = new Color(239, 68, 68);

    // ─────────────────────────────────────────────────────────────────────────
    //  EXTENSIONS AREA
    // ─────────────────────────────────────────────────────────────────────────
    private JPanel buildExtensionsArea() {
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
        int colorIdx = Math.abs(plugin.id.hashCode()) % PROJECT_COLORS.length;
        Color projColor = plugin.valid ? PROJECT_COLORS[colorIdx] : RED;
        BufferedImage iconImg = null;
        if (plugin.iconFile != null) {
            try { iconImg = ImageIO.read(plugin.iconFile); } catch (Exception ignored) {}
        }
        final BufferedImage finalIcon = iconImg;

        final JPanel[] cardRef = new JPanel[1];
        JPanel card = new JPanel() {
            boolean hovered = false;
            {
                addMouseListener(new MouseAdapter() {
                    public void mouseEntered(MouseEvent e) { hovered = true;  repaint(); }
                    public void mouseExited (MouseEvent e) { hovered = false; repaint(); }
                    public void mouseClicked(MouseEvent e) {
                        JPanel self = cardRef[0];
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
                if (fm.stringWidth(name) > getWidth() - iconSize - iconX - 20)
                    name = name.substring(0, Math.max(0, name.length() - 3)) + "...";
                g2.drawString(name, iconX + iconSize + 14, iconY + 20);

                g2.setFont(new Font("Arial", Font.PLAIN, 11));
                g2.setColor(plugin.valid ? (plugin.enabled ? GREEN : FG_MUTED) : RED);
                String status = !plugin.valid ? VJLang.t("home.ext.invalid")
                              : plugin.enabled ? VJLang.t("home.ext.enabled") : VJLang.t("home.ext.disabled");
                g2.drawString(status, iconX + iconSize + 14, iconY + 38);

                g2.setColor(BORDER);
                g2.drawLine(16, iconY + iconSize + 14, getWidth() - 16, iconY + iconSize + 14);

                g2.setFont(new Font("Arial", Font.PLAIN, 11));
                g2.setColor(FG_SECONDARY);
                String desc = plugin.valid ? plugin.description : plugin.errorMessage;
                if (desc == null) desc = "";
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
        cardRef[0] = card;
        card.setPreferredSize(new Dimension(0, 150));
        card.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        card.setOpaque(false);
        return card;
    }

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

    private JPopupMenu showPluginPopup(PluginInfo plugin) {
        Color popBg = MainFrame.isDark ? new Color(37,36,35) : new Color(255,249,240);
        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(popBg);
        menu.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER, 1), new EmptyBorder(4, 0, 4, 0)));

        if (plugin.valid) {
            String toggleLbl = plugin.enabled ? VJLang.t("home.ext.menu.disable") : VJLang.t("home.ext.menu.enable");
            addPopupItem(menu, toggleLbl, plugin.enabled ? new Color(245,158,11) : GREEN, () -> {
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
        try { PluginManager.delete(plugin.id); } catch (IOException ignored) {}
        refreshProjectDialog();
    }

    private void installPluginDialog() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(VJLang.t("home.ext.filechooser.title"));
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fc.setFileFilter(new FileFilter() {
            public boolean accept(File f) { return f.isDirectory() || f.getName().toLowerCase().endsWith(".zip"); }
            public String getDescription() { return VJLang.t("home.ext.filechooser.desc"); }
        });
        if (fc.showOpenDialog(projectDialog) != JFileChooser.APPROVE_OPTION) return;
        try {
            PluginManager.install(fc.getSelectedFile());
            homeView = "extensions";
            refreshProjectDialog();
        } catch (IOException ex) {
            showModernError(VJLang.t("home.ext.install.error.title"), ex.getMessage());
        }
    }

    // ── Online plugin browser (extension registry) ───────────────────────────
    private void showOnlinePluginsDialog() {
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

        List<Map<String, Object>> allPlugins = new ArrayList<>();

        Runnable rebuild = () -> {
            listPanel.removeAll();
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
                Map<String, Object> resp = HttpJson.get("https://registry.example/api/plugins.php?action=list");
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
        JLabel descLbl = new JLabel("<html><body style='width: 320px'>" + desc + "</body></html>");
        descLbl.setFont(new Font("Arial", Font.PLAIN, 11)); descLbl.setForeground(FG_MUTED);
        textCol.add(nameLbl); textCol.add(descLbl);
        row.add(textCol, BorderLayout.CENTER);

        boolean alreadyInstalled = new File(PluginManager.pluginsRoot(), id).exists();
        JButton installBtn = gradientBtn(alreadyInstalled ? VJLang.t("home.ext.online.installed") : VJLang.t("home.ext.online.install"), alreadyInstalled ? FG_MUTED : GREEN, alreadyInstalled ? FG_MUTED : GREEN.darker());
        installBtn.setEnabled(!alreadyInstalled && !downloadUrl.isBlank());
        installBtn.setPreferredSize(new Dimension(110, 30));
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

}
