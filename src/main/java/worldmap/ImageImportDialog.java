/*
 * Shows a modal form that asks for an image file, a layer name and the image's real width, then
 * turns the file into a map image through MapImporter. The constructor lays out the form and
 * footer. browse fills the file field and, when it is blank, the name. confirm checks the file,
 * imports it and stores the Result before closing. Because the dialog is application-modal, the
 * caller's setVisible(true) returns only after close, and getResult then tells an import from a
 * cancel.
 */
package worldmap;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Import an image file as a flat layer: the file, the layer name and the real width of the image.
 * Modal; {@link #getResult()} is null when cancelled.
 */
final class ImageImportDialog extends JDialog {

    /** The decoded image with its ground size, the layer name and the chosen file. */
    static final class Result {
        /**
         * Built by MapImporter from the file and the width spinner's value.
         */
        MapImage image;
        String name;
        File file;
    }

    /**
     * Set only when confirm succeeds; cancelling or closing the window leaves it null.
     */
    private Result result;
    private final JTextField fileField = new JTextField(28);
    private final JTextField nameField = new JTextField(28);
    /**
     * Defaults to 100, with a range of 1 to 1,000,000 in steps of 10.
     */
    private final JSpinner width = new JSpinner(new SpinnerNumberModel(100.0, 1.0, 1_000_000.0, 10.0));
    /**
     * Starts as a single space so the label keeps its height before any message is shown.
     */
    private final JLabel problem = WMTheme.muted(" ");

    ImageImportDialog(Frame owner) {
        super(owner, WMLang.t("imp.image.title"), Dialog.ModalityType.APPLICATION_MODAL);
        // Closing the window behaves like cancel: the dialog is disposed without a result.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
        getContentPane().setBackground(WMTheme.bg());

        JPanel form = new JPanel();
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.setBackground(WMTheme.bg());
        form.setBorder(new EmptyBorder(14, 18, 8, 18));

        WMTheme.field(fileField);
        WMTheme.field(nameField);
        JButton browse = WMTheme.button(WMLang.t("imp.file.browse"));
        browse.addActionListener(e -> browse());
        form.add(left(WMTheme.label(WMLang.t("imp.file"))));
        form.add(left(row(fileField, browse)));
        form.add(left(WMTheme.label(WMLang.t("imp.name"))));
        form.add(left(row(nameField)));
        form.add(left(WMTheme.label(WMLang.t("imp.file.width"))));
        form.add(left(row(width)));
        form.add(left(WMTheme.muted(WMLang.t("imp.file.note"))));
        problem.setForeground(WMTheme.danger());
        form.add(left(problem));
        add(form, BorderLayout.CENTER);

        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        footer.setBackground(WMTheme.panel());
        JButton cancel = WMTheme.button(WMLang.t("imp.btn.cancel"));
        JButton ok = WMTheme.primary(WMLang.t("imp.btn.import"));
        cancel.addActionListener(e -> dispose());
        ok.addActionListener(e -> confirm());
        footer.add(cancel);
        footer.add(ok);
        add(footer, BorderLayout.SOUTH);
        // Pressing Enter runs confirm through the Import button.
        getRootPane().setDefaultButton(ok);

        // The dialog is sized to its content first, so centering on the owner uses the final size.
        pack();
        setLocationRelativeTo(owner);
    }

    /** The imported image, or null when the dialog was cancelled. */
    Result getResult() { return result; }

    private void browse() {
        JFileChooser fc = new JFileChooser();
        // The filter lists the suffixes ImageIO can read in this runtime.
        fc.setFileFilter(new FileNameExtensionFilter(WMLang.t("imp.file"), ImageIO.getReaderFileSuffixes()));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = fc.getSelectedFile();
        fileField.setText(f.getAbsolutePath());
        // The layer is named after the file unless a name was typed.
        if (nameField.getText().isBlank()) nameField.setText(f.getName().replaceFirst("\\.[^.]+$", ""));
    }

    private void confirm() {
        File f = new File(fileField.getText().trim());
        // A blank field, or a path that is not an existing regular file, shows a message and keeps
        // the dialog open.
        if (fileField.getText().isBlank() || !f.isFile()) { problem.setText(WMLang.t("imp.problem.file")); return; }
        try {
            Result r = new Result();
            // Decoding errors land in the catch below, so the message is shown and the dialog
            // stays open.
            r.image = MapImporter.fromImageFile(f, ((Number) width.getValue()).doubleValue());
            r.file = f;
            // The name is derived again here in case it was cleared after browsing.
            r.name = nameField.getText().isBlank() ? f.getName().replaceFirst("\\.[^.]+$", "") : nameField.getText().trim();
            result = r;
            dispose();
        } catch (IOException e) {
            problem.setText(e.getMessage());
        }
    }

    private static JPanel row(JComponent... cs) {
        // Rows are transparent so the form background shows through.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        p.setOpaque(false);
        for (JComponent c : cs) p.add(c);
        return p;
    }

    /**
     * BoxLayout aligns children by alignmentX, so every row gets 0 to line up on the left edge.
     */
    private static JComponent left(JComponent c) { c.setAlignmentX(0f); return c; }
}
