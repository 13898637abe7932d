/*
 * Supplies the world map window's Swing colors and ready-styled buttons, labels and text fields,
 * switching between a dark and a light palette by the shared flag that dark() reads. The helpers
 * copy the current palette into each component when called, so a component made before the flag
 * changes keeps its old colors until it is styled again.
 */
package worldmap;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import ui.MainFrame;

/**
 * Centralized light/dark colors + Swing styling for the 3D World Map window.
 * Every color is computed fresh from {@link #dark()} on each call.
 */
final class WMTheme {
    /**
     * The private constructor means the class is used only through its static members.
     */
    private WMTheme() { }

    /**
     * The flag is read on every call, not cached, so each color method follows the latest theme.
     */
    static boolean dark() { return MainFrame.isDark; }

    // ---- surfaces --------------------------------------------------------
    static Color bg() { return dark() ? new Color(17, 17, 16) : new Color(250, 245, 236); }
    static Color panel() { return dark() ? new Color(29, 29, 28) : new Color(255, 251, 244); }
    static Color panelAlt() { return dark() ? new Color(37, 36, 35) : new Color(246, 238, 224); }
    static Color border() { return dark() ? new Color(48, 47, 45) : new Color(220, 210, 192); }

    // ---- text ------------------------------------------------------------
    static Color fg() { return dark() ? new Color(255, 252, 248) : new Color(40, 38, 34); }
    static Color fgMuted() { return dark() ? new Color(166, 165, 162) : new Color(110, 106, 98); }

    // ---- accents (shared, theme-independent) ----------------------------
    static Color accent() { return new Color(245, 185, 95); }    // amber
    static Color danger() { return new Color(239, 68, 68); }
    static Color ok() { return new Color(34, 197, 94); }

    // ---- component styling ----------------------------------------------

    static void style(JComponent c) {
        // Only the fill and text colors change here; font and border are left as they are.
        c.setBackground(panel());
        c.setForeground(fg());
    }

    static JButton button(String s) {
        JButton b = new JButton(s);
        b.setFont(new Font("Arial", Font.BOLD, 12));
        b.setFocusPainted(false);
        b.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        // Button colors are set directly rather than taken from panel(), so buttons stand apart
        // from the panel surface in both themes.
        b.setBackground(dark() ? new Color(42, 41, 40) : new Color(241, 231, 214));
        b.setForeground(dark() ? new Color(226, 213, 189) : new Color(49, 48, 46));
        // The outer 1-pixel outline surrounds inner padding of 5 pixels top and bottom and 10 left
        // and right.
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(dark() ? new Color(63, 62, 60) : new Color(202, 201, 198), 1),
            new EmptyBorder(5, 10, 5, 10)));
        return b;
    }

    static JButton primary(String s) {
        // Building on button(s) keeps its font, cursor and outline; only the fill becomes the
        // accent, with dark text that stays the same in either theme.
        JButton b = button(s);
        b.setBackground(accent());
        b.setForeground(new Color(30, 24, 12));
        return b;
    }

    static JLabel label(String s) {
        JLabel l = new JLabel(s);
        l.setForeground(fg());
        l.setFont(new Font("Arial", Font.PLAIN, 12));
        return l;
    }

    static JLabel muted(String s) {
        JLabel l = new JLabel(s);
        l.setForeground(fgMuted());
        l.setFont(new Font("Arial", Font.PLAIN, 11));
        return l;
    }

    static JLabel section(String s) {
        JLabel l = new JLabel(s);
        l.setFont(new Font("Monospaced", Font.BOLD, 10));
        l.setForeground(accent());
        // The 10-pixel top padding separates each section heading from the controls above it.
        l.setBorder(new EmptyBorder(10, 0, 4, 0));
        return l;
    }

    static void field(JTextField f) {
        // The alternate surface sets input fields slightly apart from the surrounding panel.
        f.setBackground(panelAlt());
        f.setForeground(fg());
        f.setCaretColor(accent());
        f.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(border(), 1),
            new EmptyBorder(3, 6, 3, 6)));
    }
}
