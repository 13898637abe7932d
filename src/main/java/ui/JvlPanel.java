/*
 * Modal dialog that shows the live state of a local JVL service and lists its APIs, with buttons
 * to start, stop, reinstall or uninstall the service and to inspect or delete one API. Each
 * JvlBridge or JvlLauncher call runs on a short-lived named background thread. Its result is then
 * posted back with SwingUtilities.invokeLater before any label or table row is changed. A
 * two-second Swing timer keeps polling status while the dialog is open, whereas the API table
 * reloads only on open, on Refresh, and after an action or delete finishes. The footer label is
 * the shared place for progress, success and error text.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import utils.JvlBridge;
import utils.JvlLauncher;

public class JvlPanel extends JDialog {

  private static final Color BG       = new Color(0x20, 0x1F, 0x1E);
  private static final Color BG_PANEL = new Color(0x29, 0x28, 0x27);
  private static final Color FG       = new Color(0xEC, 0xEB, 0xEA);
  private static final Color FG_MUTED = new Color(0x9E, 0x9E, 0x9D);
  private static final Color ACCENT   = new Color(0xF8, 0xB9, 0x69);
  private static final Color GREEN    = new Color(0x4A, 0xDE, 0x80);
  private static final Color RED      = new Color(0xEF, 0x44, 0x44);

  /**
   * Status indicator colour: muted until the first status arrives, green when a status map comes
   * back, red when it is null.
   */
  private final JLabel dot           = new JLabel("●");
  private final JLabel statusLabel   = new JLabel("Checking...");
  private final JLabel pidLabel      = new JLabel("PID: -");
  private final JLabel uptimeLabel   = new JLabel("Uptime: -");
  private final JLabel memLabel      = new JLabel("Memory: -");
  private final JLabel connLabel     = new JLabel("Connections: -");
  /**
   * Column order must match the values added in refreshApiList. Cells are read-only, so the table
   * is only a view. Column 0 holds the name that Info and Delete read back from the selected row.
   */
  private final DefaultTableModel tableModel = new DefaultTableModel(new Object[]{ "Name", "Version", "Owner", "Connections", "Open" }, 0) {
    @Override public boolean isCellEditable(int r, int c) { return false; }
  };
  private final JTable table = new JTable(tableModel);
  private final JLabel footerMsg = new JLabel(" ");

  /**
   * Fires refreshStatus every 2000 ms on the event dispatch thread. It is created and started in
   * the constructor and stopped in the windowClosed handler.
   */
  private final Timer refreshTimer;

  public JvlPanel(Frame owner) {
    // The true argument makes the dialog modal, so showing it blocks the caller until it closes.
    // The timer and the worker threads keep running meanwhile.
    super(owner, "JVL — Java Visual Language", true);
    getContentPane().setBackground(BG);
    setLayout(new BorderLayout(0, 0));
    setSize(680, 500);
    setLocationRelativeTo(owner);

    add(buildHeader(), BorderLayout.NORTH);
    add(buildExplorer(), BorderLayout.CENTER);
    add(buildFooter(), BorderLayout.SOUTH);

    // The direct refreshStatus call fills the header at once instead of waiting for the first
    // two-second timer tick.
    refreshTimer = new Timer(2000, e -> refreshStatus());
    refreshTimer.start();
    refreshStatus();
    refreshApiList();

    // Stopping the timer here ends the status polling once the dialog is disposed, so no further
    // status threads are spawned for it.
    addWindowListener(new WindowAdapter() {
      @Override public void windowClosed(WindowEvent e) { refreshTimer.stop(); }
    });
  }

  private JPanel buildHeader() {
    JPanel header = new JPanel(new BorderLayout());
    header.setBackground(BG);
    header.setBorder(BorderFactory.createEmptyBorder(18, 22, 12, 22));

    JLabel title = new JLabel("JVL — Java Visual Language");
    title.setFont(new Font("Arial", Font.BOLD, 18));
    title.setForeground(FG);

    JPanel statusRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
    statusRow.setOpaque(false);
    dot.setForeground(FG_MUTED);
    statusLabel.setForeground(FG);
    statusLabel.setFont(new Font("Arial", Font.BOLD, 13));
    statusRow.add(dot);
    statusRow.add(statusLabel);

    // The two-by-two grid fills row by row, so PID and uptime form the top row and connections and
    // memory the bottom row.
    JPanel infoGrid = new JPanel(new GridLayout(2, 2, 20, 4));
    infoGrid.setOpaque(false);
    for (JLabel l : new JLabel[]{ pidLabel, uptimeLabel, connLabel, memLabel }) {
      l.setForeground(FG_MUTED);
      l.setFont(new Font("Monospaced", Font.PLAIN, 12));
      infoGrid.add(l);
    }

    JPanel top = new JPanel(new BorderLayout());
    top.setOpaque(false);
    top.add(title, BorderLayout.NORTH);
    top.add(statusRow, BorderLayout.CENTER);
    top.add(infoGrid, BorderLayout.SOUTH);
    header.add(top, BorderLayout.CENTER);
    return header;
  }

  private JPanel buildExplorer() {
    JPanel panel = new JPanel(new BorderLayout(0, 8));
    panel.setBackground(BG);
    panel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 22));

    JLabel explorerLabel = new JLabel("API Explorer");
    explorerLabel.setForeground(FG);
    explorerLabel.setFont(new Font("Arial", Font.BOLD, 13));

    table.setBackground(BG_PANEL);
    table.setForeground(FG);
    table.setGridColor(new Color(0x3F, 0x3E, 0x3D));
    table.setRowHeight(24);
    table.setSelectionBackground(ACCENT.darker());
    table.getTableHeader().setBackground(BG_PANEL);
    table.getTableHeader().setForeground(FG_MUTED);
    JScrollPane scroll = new JScrollPane(table);
    scroll.getViewport().setBackground(BG_PANEL);
    scroll.setBorder(BorderFactory.createLineBorder(new Color(0x3F, 0x3E, 0x3D)));

    JPanel top = new JPanel(new BorderLayout());
    top.setOpaque(false);
    top.add(explorerLabel, BorderLayout.WEST);
    JPanel explorerButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    explorerButtons.setOpaque(false);
    explorerButtons.add(smallButton("Refresh", e -> refreshApiList()));
    explorerButtons.add(smallButton("Info", e -> showSelectedInfo()));
    explorerButtons.add(dangerButton("Delete", e -> deleteSelected()));
    top.add(explorerButtons, BorderLayout.EAST);

    panel.add(top, BorderLayout.NORTH);
    panel.add(scroll, BorderLayout.CENTER);
    return panel;
  }

  private JPanel buildFooter() {
    JPanel footer = new JPanel(new BorderLayout());
    footer.setBackground(BG);
    footer.setBorder(BorderFactory.createEmptyBorder(12, 22, 18, 22));

    footerMsg.setForeground(FG_MUTED);
    footerMsg.setFont(new Font("Arial", Font.PLAIN, 11));

    JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    actions.setOpaque(false);
    // Each launcher call is passed as a ThrowingAction, so any exception it throws ends up as red
    // footer text instead of escaping the click handler.
    actions.add(smallButton("Start", e -> runAsync("Starting JVL...", JvlLauncher::start, "JVL started.")));
    actions.add(smallButton("Stop", e -> runAsync("Stopping JVL...", JvlLauncher::stop, "JVL stopped.")));
    // Reinstall and Uninstall go through confirmThenRun, so runAsync starts only after the user
    // answers Yes.
    actions.add(smallButton("Reinstall", e -> confirmThenRun(
        "Reinstall JVL? This will stop the service, overwrite the installed jar and restart it.",
        () -> runAsync("Reinstalling JVL...", JvlLauncher::reinstall, "JVL reinstalled and restarted."))));
    actions.add(dangerButton("Uninstall", e -> confirmThenRun(
        "Uninstall JVL? The service will be stopped and removed from this PC (saved API data is kept).",
        () -> runAsync("Uninstalling JVL...", JvlLauncher::uninstall, "JVL uninstalled."))));

    footer.add(footerMsg, BorderLayout.WEST);
    footer.add(actions, BorderLayout.EAST);
    return footer;
  }

  /**
   * Shows a blocking yes/no dialog on the calling thread. Choosing No or closing the dialog leaves
   * the action unrun.
   */
  private void confirmThenRun(String question, Runnable action) {
    int choice = JOptionPane.showConfirmDialog(this, question, "Confirm", JOptionPane.YES_NO_OPTION);
    if (choice == JOptionPane.YES_OPTION) action.run();
  }

  /**
   * Like Runnable but allowed to throw checked exceptions, so JvlLauncher methods can be passed as
   * method references.
   */
  @FunctionalInterface private interface ThrowingAction { void run() throws Exception; }

  /**
   * Sets the progress text right away on the event thread, runs the action on a new thread, then
   * posts the outcome back with invokeLater. On success the footer turns green and both status and
   * the API list reload. On any Exception the message shows in red and nothing is refreshed.
   */
  private void runAsync(String progressMsg, ThrowingAction action, String successMsg) {
    footerMsg.setForeground(FG_MUTED);
    footerMsg.setText(progressMsg);
    new Thread(() -> {
      try {
        action.run();
        SwingUtilities.invokeLater(() -> {
          footerMsg.setForeground(GREEN);
          footerMsg.setText(successMsg);
          refreshStatus();
          refreshApiList();
        });
      } catch (Exception ex) {
        SwingUtilities.invokeLater(() -> {
          footerMsg.setForeground(RED);
          // If the exception carries no message, string concatenation yields "Error: null".
          footerMsg.setText("Error: " + ex.getMessage());
        });
      }
    }, "jvl-panel-action").start();
  }

  // ── Status refresh ───────────────────────────────────────────────────────

  private void refreshStatus() {
    // The status call runs off the event thread, so however long it takes, the dialog keeps
    // painting. The resulting map is applied back on the event thread.
    new Thread(() -> {
      Map<String, Object> status = JvlBridge.status();
      SwingUtilities.invokeLater(() -> applyStatus(status));
    }, "jvl-panel-status").start();
  }

  /**
   * A null map means "not running" and resets every metric to a dash. Otherwise each field is read
   * by key, with num turning missing or non-numeric values into 0.
   */
  private void applyStatus(Map<String, Object> status) {
    if (status == null) {
      dot.setForeground(RED);
      statusLabel.setText("Not running");
      pidLabel.setText("PID: -");
      uptimeLabel.setText("Uptime: -");
      connLabel.setText("Connections: -");
      memLabel.setText("Memory: -");
      return;
    }
    dot.setForeground(GREEN);
    statusLabel.setText("Active — v" + status.getOrDefault("version", "?"));
    pidLabel.setText("PID: " + num(status.get("pid")));
    long uptimeMs = num(status.get("uptimeMs"));
    // Whole seconds split into hours, minutes and seconds: 3,725,000 ms gives s = 3725, shown as
    // 01:02:05. Hours are not wrapped at 24, so 100 hours prints as 100.
    long s = uptimeMs / 1000;
    pidLabel.setText("PID: " + num(status.get("pid")));
    uptimeLabel.setText(String.format("Uptime: %02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60));
    connLabel.setText("Connections: " + num(status.get("clients")) + "   APIs: " + num(status.get("apis")));
    memLabel.setText("Memory: " + num(status.get("memoryMb")) + " MB");
  }

  private long num(Object o) {
    // Any Number subtype is truncated to long; null or any other type becomes 0, so a missing key
    // shows 0 instead of failing.
    return o instanceof Number n ? n.longValue() : 0L;
  }

  // ── API explorer ─────────────────────────────────────────────────────────

  private void refreshApiList() {
    // Fetches the name list, then one apiInfo per name, all on this worker thread. N APIs
    // therefore cost N+1 bridge calls before the table changes.
    new Thread(() -> {
      List<String> names = JvlBridge.apiList();
      List<Map<String, Object>> infos = new java.util.ArrayList<>();
      for (String name : names) infos.add(JvlBridge.apiInfo(name));
      SwingUtilities.invokeLater(() -> {
        // The table is cleared and refilled within one event-thread task, so no half-built list is
        // painted. Names whose info came back null are skipped.
        tableModel.setRowCount(0);
        for (Map<String, Object> info : infos) {
          if (info == null) continue;
          // Only Boolean.TRUE shows as "yes"; false, null or any other value shows "no".
          tableModel.addRow(new Object[] {
            info.get("name"),
            info.get("version"),
            info.get("owner"),
            info.get("connections"),
            Boolean.TRUE.equals(info.get("open")) ? "yes" : "no",
          });
        }
      });
    }, "jvl-panel-apilist").start();
  }

  private void showSelectedInfo() {
    // The selected view index is used directly on the model. This matches only while the table has
    // no sorter or filter.
    int row = table.getSelectedRow();
    if (row < 0) {
      footerMsg.setForeground(FG_MUTED);
      footerMsg.setText("Select an API first.");
      return;
    }
    // The name is captured on the event thread before the worker starts, so a later table reload
    // cannot change which API is queried.
    String name = String.valueOf(tableModel.getValueAt(row, 0));
    new Thread(() -> {
      Map<String, Object> info = JvlBridge.apiInfo(name);
      SwingUtilities.invokeLater(() -> {
        if (info == null) {
          footerMsg.setText("API not found (it may have just been deleted).");
          return;
        }
        String text =
            "Name: " + info.get("name") + "\n" +
            "Version: " + info.get("version") + "\n" +
            "Owner: " + info.get("owner") + "\n" +
            "Description: " + info.get("description") + "\n" +
            "Text: " + info.get("text") + "\n" +
            "Connections: " + info.get("connections") + "\n" +
            "Open (host connected): " + info.get("open") + "\n" +
            "Scope: " + info.get("scope") + "\n" +
            "Type: " + info.get("apiType");
        // The message dialog opens from inside invokeLater, so it is shown on the event thread
        // even though the lookup ran on the worker.
        JOptionPane.showMessageDialog(this, text, "API: " + name, JOptionPane.INFORMATION_MESSAGE);
      });
    }, "jvl-panel-info").start();
  }

  private void deleteSelected() {
    int row = table.getSelectedRow();
    if (row < 0) {
      footerMsg.setForeground(FG_MUTED);
      footerMsg.setText("Select an API first.");
      return;
    }
    String name = String.valueOf(tableModel.getValueAt(row, 0));
    // Confirmation happens on the event thread before any worker starts; anything but Yes cancels.
    int choice = JOptionPane.showConfirmDialog(this, "Delete API '" + name + "'?", "Confirm", JOptionPane.YES_NO_OPTION);
    if (choice != JOptionPane.YES_OPTION) return;
    new Thread(() -> {
      boolean ok = JvlBridge.apiDelete(name);
      SwingUtilities.invokeLater(() -> {
        footerMsg.setForeground(ok ? GREEN : RED);
        footerMsg.setText(ok ? "API '" + name + "' deleted." : "Could not delete API '" + name + "'.");
        // The list reloads whether or not the delete succeeded, so the table reflects what the
        // bridge reports afterwards.
        refreshApiList();
      });
    }, "jvl-panel-delete").start();
  }

  // ── Buttons ──────────────────────────────────────────────────────────────

  private JButton smallButton(String text, ActionListener l) {
    // Shared styling for the panel's buttons; setFocusPainted(false) hides the focus rectangle.
    JButton b = new JButton(text);
    b.setFocusPainted(false);
    b.setBackground(BG_PANEL);
    b.setForeground(FG);
    b.setBorder(BorderFactory.createLineBorder(new Color(0x4C, 0x4B, 0x48)));
    b.addActionListener(l);
    return b;
  }

  private JButton dangerButton(String text, ActionListener l) {
    // Reuses smallButton styling and only changes the text colour to red, marking destructive
    // actions such as Delete and Uninstall.
    JButton b = smallButton(text, l);
    b.setForeground(RED);
    return b;
  }
}
