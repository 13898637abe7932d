/*
 * Modal dialog for the map module settings: a detail level saved as a pixel value in
 * WorldMapPrefs, and a button that empties the tile cache. The combo box opens on the stored value
 * mapped to its nearest preset; OK writes the chosen preset back, while Cancel closes without
 * saving. Clearing the cache happens at once and does not wait for OK.
 */
package worldmap;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Impostazioni del modulo mappe: qualita' di dettaglio (salvata in WorldMapPrefs) e cache tessere.
 */
final class ProviderSettingsDialog extends JDialog {

    /**
     * Pixel values matched by index to the combo entries low, normal, high and ultra; order must
     * stay in step with names.
     */
    private static final int[] QUALITY_PX = {500, 300, 200, 150};

    ProviderSettingsDialog(Window owner) {
        super(owner, WMLang.t("prov.title"), Dialog.ModalityType.APPLICATION_MODAL);
        setLayout(new BorderLayout());
        getContentPane().setBackground(WMTheme.bg());

        JPanel form = new JPanel();
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.setBackground(WMTheme.bg());
        form.setBorder(new EmptyBorder(14, 18, 8, 18));

        /* ---------- DETTAGLIO SCENA ---------- */
        form.add(left(WMTheme.section(WMLang.t("prov.detail.section"))));
        String[] names = {WMLang.t("prov.detail.low"), WMLang.t("prov.detail.normal"),
            WMLang.t("prov.detail.high"), WMLang.t("prov.detail.ultra")};
        JComboBox<String> quality = new JComboBox<>(names);
        // preseleziona il livello piu' vicino a quello salvato
        int cur = WorldMapPrefs.lodPx(), best = 1;
        for (int i = 0; i < QUALITY_PX.length; i++)
            if (Math.abs(QUALITY_PX[i] - cur) < Math.abs(QUALITY_PX[best] - cur)) best = i;
        quality.setSelectedIndex(best);
        JPanel qRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        qRow.setOpaque(false);
        qRow.add(WMTheme.label(WMLang.t("prov.detail.quality")));
        qRow.add(quality);
        form.add(left(qRow));
        form.add(left(WMTheme.muted("<html><body style='width:430px'>"
            + WMLang.t("prov.detail.hint") + "</body></html>")));

        /* ---------- CACHE TESSERE ---------- */
        form.add(left(WMTheme.section(WMLang.t("prov.cache.section"))));
        JButton clear = WMTheme.button(WMLang.t("prov.cache.clear"));
        JLabel clearMsg = WMTheme.muted(" ");
        // TileCache.clear returns a byte count shown in MiB: 5,242,880 bytes prints as 5.0.
        clear.addActionListener(e -> {
            long bytes = TileCache.clear(null);
            clearMsg.setText(WMLang.f("prov.cache.cleared", bytes / 1_048_576.0));
        });
        JPanel clearRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        clearRow.setOpaque(false);
        clearRow.add(clear);
        clearRow.add(clearMsg);
        form.add(left(clearRow));
        form.add(left(WMTheme.muted("<html><body style='width:430px'>"
            + WMLang.t("prov.cache.hint") + "</body></html>")));

        add(form, BorderLayout.CENTER);

        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        footer.setBackground(WMTheme.panel());
        JButton cancel = WMTheme.button(WMLang.t("prov.cancel"));
        JButton ok = WMTheme.primary(WMLang.t("prov.ok"));
        // Closing by Cancel leaves the saved preference untouched; only OK writes it.
        cancel.addActionListener(e -> dispose());
        ok.addActionListener(e -> {
            // getSelectedIndex can be -1 when nothing is selected; Math.max turns that into the
            // first preset instead of an array index error.
            WorldMapPrefs.setLodPx(QUALITY_PX[Math.max(0, quality.getSelectedIndex())]);
            dispose();
        });
        footer.add(cancel);
        footer.add(ok);
        add(footer, BorderLayout.SOUTH);

        // pack sizes the dialog to its content before it is centred on the owner.
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Sets alignmentX to 0 so the vertical BoxLayout lines every row up on the left edge; mixed
     * alignments would shift rows sideways.
     */
    private static JComponent left(JComponent c) { c.setAlignmentX(0f); return c; }
}
