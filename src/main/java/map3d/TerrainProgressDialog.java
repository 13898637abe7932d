/*
 * Runs a terrain-generation job on a background thread while a modal dialog shows the stage, a
 * bar, the percentage, the elapsed time and an estimate of the time left. The job reports through
 * a Progress callback that writes volatile fields, and a 100 ms Swing timer reads them on the EDT.
 * setVisible blocks the calling EDT until the worker's finally block disposes the dialog, and then
 * the filled Result is returned. Headless or off-EDT callers run the job inline with no dialog.
 */
package map3d;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * 地形生成进度对话框：真实总进度 + 当前阶段。
 * <p>长任务在后台线程跑 {@link Job}，
 * 由生成器内部埋点回报 (0..1 + 阶段 key)；对话框以模态 + 轮询定时器刷新（高频率用
 * 定时器轮询而非逐帧 invokeLater）。无头或非 EDT 调用方时同步执行，
 * 此时无进度回报，也无法取消。</p>
 */
final class TerrainProgressDialog extends JDialog {

    interface Job<T> {
        /**
         * progress is null on the inline path, so implementations must tolerate a null reporter.
         */
        T run(TerrainGenerator.Progress progress) throws Exception;
    }

    /** 任务结果：成功值 / 被取消 / 失败原因（内存不足给出友好文案）。 */
    static final class Result<T> {
        T value;
        boolean cancelled;
        Throwable error;

        /**
         * value may still be null when this is true.
         */
        boolean ok() { return !cancelled && error == null; }

        String errorMessage() {
            if (error == null) {
                return null;
            }
            if (error instanceof OutOfMemoryError) {
                return Map3DLang.t("tg.mem");
            }
            // A blank or null message falls back to the simple class name.
            String m = error.getMessage();
            return Map3DLang.f("tg.err", m != null && !m.isBlank() ? m : error.getClass().getSimpleName());
        }
    }

    /**
     * The 0..1000 range gives tenth-of-a-percent steps: a fraction of 0.4567 becomes 457.
     */
    private final JProgressBar bar = new JProgressBar(0, 1000);
    private final JLabel stageL;
    private final JLabel pctL;
    private final JLabel timeL;
    private final JButton cancelB;
    /**
     * Shared by the EDT button handler and the worker, which polls it through Progress.cancelled.
     */
    private final AtomicBoolean cancel = new AtomicBoolean();
    private volatile double fraction = 0;      // <0 = 不定
    private volatile String stageKey = null;
    /**
     * Taken at construction, so the elapsed time starts before the job thread does.
     */
    private final long t0 = System.nanoTime();
    private final javax.swing.Timer refresh;

    private TerrainProgressDialog(Window owner, String title) {
        super(owner, title, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        JPanel root = new JPanel(new BorderLayout(0, 10));
        root.setBackground(Map3DTheme.panel());
        root.setBorder(new EmptyBorder(18, 20, 16, 20));
        JLabel head = Map3DTheme.section(title);
        root.add(head, BorderLayout.NORTH);

        JPanel mid = new JPanel();
        mid.setOpaque(false);
        mid.setLayout(new BoxLayout(mid, BoxLayout.Y_AXIS));
        stageL = Map3DTheme.label(" ");
        stageL.setAlignmentX(LEFT_ALIGNMENT);
        bar.setAlignmentX(LEFT_ALIGNMENT);
        bar.setPreferredSize(new Dimension(420, 16));
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 16));
        bar.setForeground(Map3DTheme.accent());
        bar.setBackground(Map3DTheme.panelAlt());
        bar.setBorderPainted(false);
        JPanel info = new JPanel(new BorderLayout());
        info.setOpaque(false);
        info.setAlignmentX(LEFT_ALIGNMENT);
        pctL = Map3DTheme.muted("0%");
        timeL = Map3DTheme.muted(" ");
        info.add(pctL, BorderLayout.WEST);
        info.add(timeL, BorderLayout.EAST);
        mid.add(stageL);
        mid.add(Box.createVerticalStrut(8));
        mid.add(bar);
        mid.add(Box.createVerticalStrut(6));
        mid.add(info);
        root.add(mid, BorderLayout.CENTER);

        cancelB = Map3DTheme.button(Map3DLang.t("tg.cancel"));
        cancelB.addActionListener(e -> {
            // Disabling the button makes later clicks and window closes no-ops, and repaintState
            // stops overwriting the stage text once this flag is set.
            cancel.set(true);
            cancelB.setEnabled(false);
            stageL.setText(Map3DLang.t("tg.cancelling"));
        });
        JPanel foot = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        foot.setOpaque(false);
        foot.add(cancelB);
        root.add(foot, BorderLayout.SOUTH);
        setContentPane(root);
        pack();
        setMinimumSize(new Dimension(480, getHeight()));
        setResizable(false);
        setLocationRelativeTo(owner);
        // 关闭按钮等同于取消
        addWindowListener(new java.awt.event.WindowAdapter() {
            // When the dialog is not cancellable the button is disabled, so closing the window
            // does nothing.
            @Override public void windowClosing(java.awt.event.WindowEvent e) { if (cancelB.isEnabled()) cancelB.doClick(); }
        });

        // Created stopped: run starts it, and the worker's finally block stops it.
        refresh = new javax.swing.Timer(100, e -> repaintState());
    }

    private void repaintState() {
        // Read once so the bar, the percentage and the estimate all use the same value.
        double f = fraction;
        if (f < 0) {
            bar.setIndeterminate(true);
        } else {
            bar.setIndeterminate(false);
            bar.setValue((int) Math.round(f * 1000));
        }
        if (!cancel.get()) {
            String k = stageKey;
            stageL.setText(k == null ? " " : Map3DLang.t("tg.stage." + k));
        }
        // Floors the value, so 0.999 shows 99% and 100% appears only at exactly 1.
        pctL.setText(f < 0 ? " " : String.format(Locale.ROOT, "%d%%", (int) Math.floor(f * 100)));
        double el = (System.nanoTime() - t0) / 1e9;
        String s = Map3DLang.f("tg.elapsed", el);
        // A linear extrapolation: with 10 s elapsed at f = 0.25 it gives 10/0.25 − 10 = 30 s. It
        // is skipped early, near completion and in the first 1.5 s, and it is clamped to at least
        // 1.
        if (f > 0.06 && f < 0.995 && el > 1.5) {
            s += "  ·  " + Map3DLang.f("tg.remaining", Math.max(1, el / f - el));
        }
        timeL.setText(s);
    }

    /** 运行任务并显示进度；返回结果。 */
    static <T> Result<T> run(Window owner, String title, boolean cancellable, Job<T> job) {
        Result<T> res = new Result<>();
        if (GraphicsEnvironment.isHeadless() || !SwingUtilities.isEventDispatchThread()) {
            // 无头或非 EDT 调用方：不显示对话框，直接执行，无进度回报与取消。
            try {
                res.value = job.run(null);
            } catch (CancellationException e) {
                res.cancelled = true;
            } catch (Throwable e) {
                res.error = e;
            }
            return res;
        }
        TerrainProgressDialog d = new TerrainProgressDialog(owner, title);
        // Non-cancellable runs hide and disable the button.
        d.cancelB.setVisible(cancellable);
        d.cancelB.setEnabled(cancellable);
        TerrainGenerator.Progress pr = new TerrainGenerator.Progress() {
            @Override public void update(double f, String stage) {
                if (f >= 0) {
                    // Keeps progress monotonic and capped: 0.5 then 0.3 stays 0.5, and 1.7 becomes
                    // 1. A negative current value counts as 0, while a negative input switches the
                    // bar to indeterminate.
                    d.fraction = Math.max(d.fraction < 0 ? 0 : d.fraction, Math.min(1, f));
                } else {
                    d.fraction = -1;
                }
                // A null stage keeps the previous key.
                if (stage != null) {
                    d.stageKey = stage;
                }
            }

            @Override public boolean cancelled() {
                return d.cancel.get();
            }
        };
        Thread th = new Thread(() -> {
            try {
                res.value = job.run(pr);
                // A job that returns normally after cancellation was requested is still reported
                // as cancelled, and its value is kept.
                if (d.cancel.get()) {
                    res.cancelled = true;
                }
            } catch (CancellationException e) {
                res.cancelled = true;
            } catch (Throwable e) {
                res.value = null;
                // Any throwable raised after cancellation was requested counts as a cancellation,
                // not an error.
                if (d.cancel.get()) {
                    res.cancelled = true;
                } else {
                    res.error = e;
                }
            } finally {
                // dispose must run on the EDT, and it ends the modal setVisible call below.
                SwingUtilities.invokeLater(() -> {
                    d.refresh.stop();
                    d.dispose();
                });
            }
        }, "terrain-job");
        // A daemon thread, so an unfinished job does not keep the JVM alive.
        th.setDaemon(true);
        d.refresh.start();
        // Queued on the event queue that the modal loop pumps, so the start and the worker's later
        // dispose are handled after setVisible has opened the dialog.
        SwingUtilities.invokeLater(th::start);
        d.setVisible(true);          // 模态阻塞本 EDT 直到任务关窗
        // A null value with neither flag set, for example from a job that returned null, is
        // reported as cancelled.
        if (res.value == null && !res.cancelled && res.error == null) {
            res.cancelled = true;
        }
        return res;
    }

}
