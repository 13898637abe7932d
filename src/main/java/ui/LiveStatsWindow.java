/*
 * Each half-second timer tick asks the supplier for a snapshot, appends its fps to a bounded
 * history queue and rebuilds the label/value rows from the snapshot's rows map. The inner
 * GraphPanel repaints from that same queue. Both tick and paintComponent run on the event dispatch
 * thread because the timer is a Swing Timer, so the queue needs no locking. Colours are read from
 * MainFrame.isDark once at construction, so a later theme switch does not recolour an open window.
 */
package ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Floating, non-modal window that polls a fresh VJStats snapshot via a
 * Supplier on a Swing Timer, draws an FPS-over-time line graph and a
 * stat-row list.
 */
public class LiveStatsWindow extends JDialog {

  /**
   * Maximum samples kept. At 500 ms per tick, 90 samples cover about 45 seconds, and the graph's x
   * scale is fixed to this count.
   */
  private static final int    HISTORY    = 90;

  private final Deque<Float>  fpsHistory = new ArrayDeque<>();
  private final Supplier<VJStats> supplier;

  private final GraphPanel graph;
  private final JPanel     rowsPanel;
  private final Timer      timer;

  /**
   * Set by refreshPalette, which must run before any component reads them; the constructor calls
   * it first.
   */
  private Color BG, BG2, FG, FG2, BORDER, ACC;

  /**
   * The window is modeless, so setVisible returns right away and the caller gets the live instance
   * back.
   */
  public static LiveStatsWindow showFor(Window owner, Supplier<VJStats> supplier) {
    LiveStatsWindow w = new LiveStatsWindow(owner, supplier);
    w.setVisible(true);
    return w;
  }

  public static LiveStatsWindow showFor(Component ownerComp, Supplier<VJStats> supplier) {
    // If the component is not inside a window, getWindowAncestor returns null and the dialog gets
    // no owner.
    Window owner = SwingUtilities.getWindowAncestor(ownerComp);
    return showFor(owner, supplier);
  }

  private LiveStatsWindow(Window owner, Supplier<VJStats> supplier) {
    super(owner, VJLang.t("stats.title"), Dialog.ModalityType.MODELESS);
    this.supplier = supplier;

    refreshPalette();
    setSize(560, 520);
    setLocationRelativeTo(owner);
    // DISPOSE_ON_CLOSE makes closing fire windowClosed, which is where the timer is stopped.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setLayout(new BorderLayout());
    getContentPane().setBackground(BG);

    // ── Header ──
    JLabel title = new JLabel("📊  " + VJLang.t("stats.title"));
    title.setFont(new Font("Arial", Font.BOLD, 16));
    title.setForeground(FG);
    title.setBorder(new EmptyBorder(14, 18, 10, 18));
    add(title, BorderLayout.NORTH);

    // ── Graph + rows (scrollable) ──
    graph = new GraphPanel();
    // Width 0 is ignored in BorderLayout NORTH, which stretches the graph across the full width;
    // only the 160 px height counts.
    graph.setPreferredSize(new Dimension(0, 160));
    graph.setBorder(new EmptyBorder(0, 18, 10, 18));

    rowsPanel = new JPanel();
    rowsPanel.setLayout(new BoxLayout(rowsPanel, BoxLayout.Y_AXIS));
    rowsPanel.setBackground(BG);
    rowsPanel.setBorder(new EmptyBorder(4, 18, 18, 18));

    JScrollPane rowsScroll = new JScrollPane(rowsPanel);
    rowsScroll.setBorder(null);
    rowsScroll.getViewport().setBackground(BG);

    JPanel center = new JPanel(new BorderLayout());
    center.setBackground(BG);
    center.add(graph, BorderLayout.NORTH);
    center.add(rowsScroll, BorderLayout.CENTER);
    add(center, BorderLayout.CENTER);

    // ── ~2 Hz tick ──
    timer = new Timer(500, e -> tick());
    // A zero initial delay runs the first tick immediately instead of after 500 ms.
    timer.setInitialDelay(0);
    timer.start();
    addWindowListener(new WindowAdapter() {
      @Override public void windowClosed(WindowEvent e) { timer.stop(); }
    });
  }

  private void refreshPalette() {
    boolean dark = MainFrame.isDark;
    BG     = dark ? new Color(0x1B,0x1A,0x19) : new Color(0xFC,0xF9,0xF5);
    BG2    = dark ? new Color(0x26,0x25,0x23) : new Color(0xFA,0xF4,0xE8);
    FG     = dark ? new Color(0xE4,0xE4,0xE3) : new Color(0x1B,0x1A,0x19);
    FG2    = dark ? new Color(0x89,0x88,0x85) : new Color(0x6D,0x6C,0x6A);
    BORDER = dark ? new Color(0x39,0x38,0x35) : new Color(0xD1,0xD0,0xCE);
    ACC    = new Color(0xFF,0xD2,0x58); // accent / FPS line color
  }

  private void tick() {
    VJStats s;
    // A supplier that throws or returns null skips this tick, leaving the previous graph and rows
    // on screen.
    try { s = supplier.get(); } catch (Exception ex) { return; }
    if (s == null) return;

    // Oldest samples are dropped until at most HISTORY values remain.
    fpsHistory.addLast(s.fps);
    while (fpsHistory.size() > HISTORY) fpsHistory.removeFirst();

    graph.repaint();

    // Rows are rebuilt from scratch each tick, so their order follows the map's iteration order,
    // and keys gone from the map disappear. revalidate makes BoxLayout lay out the new children.
    rowsPanel.removeAll();
    for (Map.Entry<String, String> e : s.rows.entrySet()) {
      rowsPanel.add(statRow(e.getKey(), e.getValue()));
      rowsPanel.add(Box.createVerticalStrut(4));
    }
    rowsPanel.revalidate();
    rowsPanel.repaint();
  }

  private JPanel statRow(String label, String value) {
    JPanel p = new JPanel(new BorderLayout());
    p.setBackground(BG2);
    // A maximum height of 30 stops BoxLayout from stretching rows to fill the scroll pane, while
    // the unbounded width lets each row span it.
    p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
    p.setBorder(new EmptyBorder(5, 12, 5, 12));
    JLabel l = new JLabel(label);
    l.setFont(new Font("Monospaced", Font.PLAIN, 12));
    l.setForeground(FG2);
    JLabel v = new JLabel(value);
    v.setFont(new Font("Monospaced", Font.BOLD, 12));
    v.setForeground(FG);
    p.add(l, BorderLayout.WEST);
    p.add(v, BorderLayout.EAST);
    return p;
  }

  // ── FPS history line graph ───────────────────────────────────────
  private class GraphPanel extends JPanel {
    GraphPanel() { setOpaque(true); }

    @Override protected void paintComponent(Graphics graphics) {
      super.paintComponent(graphics);
      Graphics2D g = (Graphics2D) graphics;
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      int w = getWidth(), h = getHeight();

      g.setColor(BG2);
      g.fillRoundRect(0, 0, w, h, 10, 10);
      g.setColor(BORDER);
      g.drawRoundRect(0, 0, w - 1, h - 1, 10, 10);

      if (fpsHistory.isEmpty()) return;

      // The top of the y scale is the largest sample but never below 60, so a steady 30 FPS draws
      // at half height.
      float max = 1f;
      for (float v : fpsHistory) max = Math.max(max, v);
      max = Math.max(max, 60f);

      int pad = 10;
      int n   = fpsHistory.size();
      float[] xs = new float[n];
      float[] ys = new float[n];
      int i = 0;
      for (float v : fpsHistory) {
        // X spacing always divides by HISTORY - 1 = 89, so a partial history fills the left side
        // and grows rightward. With w = 560 the step is 540 / 89 ≈ 6.07 px. A lone sample is
        // placed at the right edge.
        xs[i] = pad + (w - 2f * pad) * (n == 1 ? 1f : i / (float)(HISTORY - 1));
        // Y is flipped because Swing's origin is top-left: v = max lands at pad and v = 0 at h -
        // pad.
        ys[i] = (h - pad) - (h - 2f * pad) * (v / max);
        i++;
      }

      g.setColor(ACC);
      g.setStroke(new BasicStroke(2f));
      for (int k = 1; k < n; k++)
        g.drawLine((int)xs[k - 1], (int)ys[k - 1], (int)xs[k], (int)ys[k]);

      // The newest sample is printed rounded to a whole number in the top-left corner.
      float last = fpsHistory.peekLast() == null ? 0 : fpsHistory.peekLast();
      g.setColor(FG);
      g.setFont(new Font("Monospaced", Font.BOLD, 12));
      g.drawString(String.format("%.0f FPS", last), pad, pad + 12);
    }
  }
}
