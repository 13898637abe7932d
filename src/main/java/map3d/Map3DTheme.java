/*
 * Supplies the Swing colours, fonts and borders for the 3D Map screens through static factories
 * and stylers. Each reads MainFrame.isDark at the moment it runs, so a component keeps the colours
 * it was given; only a toggle's selected look re-reads the mode, each time its state changes.
 * button, toggle and primary share styleButton for font, cursor, focus and border, and the others
 * style labels, fields, spinners and checkboxes with the same palette.
 */
package map3d;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

import ui.MainFrame;

/**
 * Swing styling for the 3D Map screens: warm cream in light mode, warm charcoal in dark,
 * with amber as the accent. The look follows {@link MainFrame#isDark}.
 */
final class Map3DTheme {
    private Map3DTheme() {}

    static boolean dark() { return MainFrame.isDark; }

    /**
     * Each call builds a new Color for the current mode.
     */
    static Color bg()       { return dark() ? new Color(17, 17, 16)    : new Color(0xFA, 0xF5, 0xEC); }
    static Color panel()    { return dark() ? new Color(29, 29, 28)    : new Color(0xFF, 0xFB, 0xF4); }
    static Color panelAlt() { return dark() ? new Color(37, 36, 35)    : new Color(0xF6, 0xEE, 0xE0); }
    static Color border()   { return dark() ? new Color(48, 47, 45)    : new Color(0xDC, 0xD2, 0xC0); }
    static Color fg()       { return dark() ? new Color(0xFF, 0xFC, 0xF8) : new Color(0x28, 0x26, 0x22); }
    static Color fgMuted()  { return dark() ? new Color(0xA6, 0xA5, 0xA2) : new Color(0x6E, 0x6A, 0x62); }
    /** The amber accent. */
    static Color accent()   { return new Color(0xF5, 0xB9, 0x5F); }

    /** A flat toolbar/dialog button. */
    static JButton button(String text) {
        JButton b = new JButton(text);
        styleButton(b);
        return b;
    }

    /** A toggle styled like the {@link #button} family, repainted from its selection state
        on every item change. */
    static JToggleButton toggle(String text) {
        JToggleButton b = new JToggleButton(text);
        styleButton(b);
        // With the content area unfilled and the button opaque, the plain background colour set by
        // paintState is what shows.
        b.setContentAreaFilled(false); // paintState owns the whole border + background
        b.setOpaque(true);
        // The unselected colours are captured once after styleButton, so deselecting restores the
        // mode that was active when the toggle was made.
        Color off = b.getBackground();
        Color offFg = b.getForeground();
        Runnable paintState = () -> {
            boolean on = b.isSelected();
            b.setBackground(on ? (dark() ? new Color(58, 48, 32) : new Color(0xFA, 0xE2, 0xBA)) : off);
            b.setForeground(on ? (dark() ? Map3DTheme.accent() : new Color(0x78, 0x48, 0x0A)) : offFg);
            b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(on ? Map3DTheme.accent()
                    : (dark() ? new Color(63, 62, 60) : new Color(202, 201, 198)), 1),
                new EmptyBorder(5, 10, 5, 10)));
        };
        // Repaints on every selection change; the direct run below applies the initial state.
        b.addItemListener(e -> paintState.run());
        paintState.run();
        return b;
    }

    /** Style a {@link JSpinner}: thin border and a panel-toned editor field. */
    static void spinner(JSpinner sp) {
        sp.setBorder(BorderFactory.createLineBorder(border(), 1));
        // Only editors of the default kind expose a text field to style; any other editor gets
        // just the border.
        if (sp.getEditor() instanceof JSpinner.DefaultEditor ed) {
            JFormattedTextField tf = ed.getTextField();
            tf.setBackground(panelAlt());
            tf.setForeground(fg());
            tf.setCaretColor(accent());
            tf.setBorder(new EmptyBorder(2, 6, 2, 6));
        }
    }

    /**
     * Buttons are made unfocusable, so they never take keyboard focus.
     */
    private static void styleButton(AbstractButton b) {
        b.setFont(new Font("Arial", Font.BOLD, 12));
        b.setFocusPainted(false);
        b.setFocusable(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.setBackground(dark() ? new Color(42, 41, 40) : new Color(0xF1, 0xE7, 0xD6));
        b.setForeground(dark() ? new Color(0xE2, 0xD5, 0xBD) : new Color(0x31, 0x30, 0x2E));
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(dark() ? new Color(63, 62, 60) : new Color(202, 201, 198), 1),
            new EmptyBorder(5, 10, 5, 10)));
    }

    /** Primary action button. */
    static JButton primary(String text) {
        // Starts from the regular button and overrides only the colours, keeping its border and
        // font.
        JButton b = button(text);
        b.setBackground(accent());
        b.setForeground(new Color(0x1E, 0x18, 0x0C));
        return b;
    }

    static JLabel label(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(fg());
        l.setFont(new Font("Arial", Font.PLAIN, 12));
        return l;
    }

    static JLabel muted(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(fgMuted());
        l.setFont(new Font("Arial", Font.PLAIN, 11));
        return l;
    }

    /** An amber mono section label. */
    static JLabel section(String text) {
        JLabel l = new JLabel(text);
        // A bold monospaced font with top padding sets sections apart from the labels beneath
        // them.
        l.setFont(new Font("Monospaced", Font.BOLD, 10));
        l.setForeground(accent());
        l.setBorder(new EmptyBorder(10, 0, 4, 0));
        return l;
    }

    static void field(JTextField f) {
        f.setBackground(panelAlt());
        f.setForeground(fg());
        f.setCaretColor(accent());
        f.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(border(), 1), new EmptyBorder(3, 6, 3, 6)));
    }

    static void check(JCheckBox c) {
        // Non-opaque, so the parent panel's background shows through.
        c.setOpaque(false);
        c.setForeground(fg());
        c.setFont(new Font("Arial", Font.PLAIN, 12));
        c.setFocusPainted(false);
    }
}
