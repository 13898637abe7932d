/*
 * Shows a WAV sound as a waveform in its own window and lets the user play, stop, start a new
 * silent sound and save it. The frame holds one in-memory Sound, a format plus raw PCM bytes,
 * which the constructor, New and loadSound replace. The wave panel repaints from it by reading one
 * value per frame through Sound.sample, and play hands the same byte array to a Clip. At most one
 * Clip exists at a time, because play, New and window close all go through stopPlayback first.
 * Saving writes the PCM back as WAVE and asks for a path only when none is known yet.
 */
package block;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Sound Editor — .wav window.
 * Supports: waveform view, Play/Stop, New/Save/Save As.
 */
public class SoundEditor extends JFrame {

    // ── State ─────────────────────────────────────────────────────────────

    private File      soundFile;
    /**
     * Always non-null once the constructor returns; every loader falls back to one second of
     * silence rather than leaving it null.
     */
    private Sound     sound;
    /**
     * Non-null only while a sound is open for playback; stopPlayback closes it and sets it back to
     * null.
     */
    private Clip      clip;
    private JPanel    wavePanel;
    private JLabel    statusLabel;

    private static final Color BG       = new Color(0x1B, 0x1A, 0x19);
    private static final Color ACCENT   = new Color(0xFF, 0xCA, 0x50);
    private static final Color FG       = new Color(0xE7, 0xDD, 0xC7);

    // ── Constructor ───────────────────────────────────────────────────────

    public SoundEditor(File soundFile) {
        super("🔊  Sound Editor  —  " + (soundFile != null ? soundFile.getName() : "New Sound"));
        this.soundFile = soundFile;
        // DISPOSE_ON_CLOSE is what fires the windowClosed event handled below, so closing the
        // window also releases the Clip.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(1000, 420);
        setMinimumSize(new Dimension(600, 300));
        setLocationRelativeTo(null);
        getContentPane().setBackground(BG);
        // The UI is built before the sound is loaded, so statusLabel already exists when loadSound
        // reports the format.
        buildUI();
        // Playback ends with the window.
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) { stopPlayback(); }
        });
        // A file that does not exist yet still stays in soundFile, so the first Save writes to
        // that path without asking.
        if (soundFile != null && soundFile.exists()) {
            loadSound(soundFile);
        } else {
            // Default: 1 s of silence
            sound = Sound.silence(1);
        }
    }

    /** Open this editor in a new window. */
    public static void open(File soundFile) {
        // The window is built on the Swing event thread, whichever thread calls open.
        SwingUtilities.invokeLater(() -> new SoundEditor(soundFile).setVisible(true));
    }

    // ── UI Build ──────────────────────────────────────────────────────────

    private void buildUI() {
        setLayout(new BorderLayout(0, 0));

        add(buildMenuBar(), BorderLayout.NORTH);

        wavePanel = new JPanel() {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // The sound may still be null if a paint happens during construction, before
                // loadSound or silence has run.
                if (sound != null) paintWave(g, getWidth(), getHeight());
            }
        };
        wavePanel.setBackground(new Color(0x14, 0x14, 0x13));
        add(wavePanel, BorderLayout.CENTER);

        // Status bar
        statusLabel = new JLabel("  Ready");
        statusLabel.setFont(new Font("Monospaced", Font.PLAIN, 11));
        statusLabel.setForeground(new Color(0x7C, 0x79, 0x74));
        JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 3));
        statusBar.setBackground(new Color(0x19, 0x18, 0x17));
        statusBar.setBorder(new MatteBorder(1, 0, 0, 0, new Color(0x34, 0x33, 0x32)));
        statusBar.add(statusLabel);
        add(statusBar, BorderLayout.SOUTH);
    }

    private JPanel buildMenuBar() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        bar.setBackground(new Color(0x1E, 0x1D, 0x1C));
        bar.setBorder(new MatteBorder(0, 0, 1, 0, new Color(0x3A, 0x39, 0x37)));

        bar.add(ImagePaintEditor.menuBtn("New", () -> {
            // ask length
            String s = JOptionPane.showInputDialog(this, "Length (seconds):", "1");
            // A cancelled dialog returns null; then s.trim() throws and the catch keeps the old
            // sound. A negative or unparsable length is handled the same way, but playback has
            // already been stopped by then.
            try {
                stopPlayback();
                sound = Sound.silence(Double.parseDouble(s.trim()));
                wavePanel.repaint();
                setStatus("New sound: " + s.trim() + " s");
            } catch (Exception ignored) {}
        }));
        bar.add(ImagePaintEditor.menuBtn("Save",    this::saveFile));
        bar.add(ImagePaintEditor.menuBtn("Save As", this::saveFileAs));
        bar.add(ImagePaintEditor.sep());
        bar.add(ImagePaintEditor.menuBtn("▶ Play", this::play));
        bar.add(ImagePaintEditor.menuBtn("■ Stop", this::stopPlayback));
        return bar;
    }

    /** One vertical min/max line per pixel column, first channel only. */
    private void paintWave(Graphics g, int w, int h) {
        int frames = sound.frames();
        int mid = h / 2;
        g.setColor(new Color(0x34, 0x33, 0x32));
        g.drawLine(0, mid, w, mid);
        if (frames == 0) return;
        g.setColor(ACCENT);
        for (int x = 0; x < w; x++) {
            // Column x covers frames [x*frames/w, (x+1)*frames/w). With 44100 frames in 1000
            // pixels, column 10 reads frames 441 to 485. The long cast keeps x*frames from
            // overflowing int.
            int from = (int) ((long) x * frames / w);
            // When the sound has fewer frames than the panel has pixels, the range would be empty;
            // forcing at least one frame keeps every column drawn.
            int to   = Math.max(from + 1, (int) ((long) (x + 1) * frames / w));
            // Starting with min above max means the first sample read sets both.
            float min = 1, max = -1;
            for (int f = from; f < to && f < frames; f++) {
                float v = sound.sample(f);
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            // Positive samples go up: max 0.5 with mid 100 draws from y=50 down to the y of min.
            g.drawLine(x, mid - (int) (max * mid), x, mid - (int) (min * mid));
        }
    }

    // ── Playback ──────────────────────────────────────────────────────────

    private void play() {
        // Stopping first means a second Play restarts from the beginning instead of stacking a
        // second Clip.
        stopPlayback();
        try {
            clip = AudioSystem.getClip();
            // The Clip plays the bytes in the sound's own format; an unsupported format or no free
            // line ends in the catch and only the status text changes.
            clip.open(sound.format, sound.pcm, 0, sound.pcm.length);
            clip.start();
            setStatus("Playing: " + String.format("%.2f s", sound.seconds()));
        } catch (Exception ex) {
            setStatus("Play error: " + ex.getMessage());
        }
    }

    private void stopPlayback() {
        // stop is skipped when the clip has already finished, but close always runs so the audio
        // line is released.
        if (clip != null) { if (clip.isRunning()) clip.stop(); clip.close(); clip = null; }
    }

    // ── File operations ───────────────────────────────────────────────────

    private void loadSound(File f) {
        try {
            sound = Sound.load(f);
            setStatus("Loaded: " + f.getName() + "  (" + (int) sound.format.getSampleRate() + " Hz, "
                + sound.format.getChannels() + " ch, " + String.format("%.2f s", sound.seconds()) + ")");
        } catch (Exception ex) {
            // A failed load still leaves a playable, saveable sound, and the dialog shows the
            // reason.
            sound = Sound.silence(1);
            JOptionPane.showMessageDialog(this, "Cannot open: " + ex.getMessage());
        }
    }

    public void saveFile() {
        // Without a target path, Save behaves as Save As, which calls back here once a path is
        // chosen.
        if (soundFile == null) { saveFileAs(); return; }
        try {
            sound.save(soundFile);
            setStatus("Saved: " + soundFile.getName());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Save error: " + ex.getMessage());
        }
    }

    private void saveFileAs() {
        JFileChooser fc = new JFileChooser();
        fc.setSelectedFile(soundFile != null ? soundFile : new File("sound.wav"));
        fc.setFileFilter(new FileNameExtensionFilter("WAV Sound", "wav"));
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            soundFile = fc.getSelectedFile();
            // A chosen name without the .wav suffix gets it added, so "beep" is saved as
            // "beep.wav".
            if (!soundFile.getName().endsWith(".wav"))
                soundFile = new File(soundFile.getAbsolutePath() + ".wav");
            saveFile();
            setTitle("🔊  Sound Editor  —  " + soundFile.getName());
        }
    }

    public void setStatus(String msg) {
        if (statusLabel != null) statusLabel.setText("  " + msg);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  INNER CLASS: Sound — PCM_SIGNED audio in memory
    // ══════════════════════════════════════════════════════════════════════

    public static class Sound {

        final AudioFormat format;
        final byte[]      pcm;

        /**
         * format and pcm stay in step: frames() and sample() read pcm through format's frame size,
         * sample size and byte order.
         */
        Sound(AudioFormat format, byte[] pcm) {
            this.format = format;
            this.pcm    = pcm;
        }

        /** Input that is not PCM_SIGNED is converted to 16-bit signed little-endian PCM. */
        static Sound load(File f) throws IOException, UnsupportedAudioFileException {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(f)) {
                AudioInputStream ais = in;
                AudioFormat      fmt = ais.getFormat();
                // Only the encoding is checked, so signed PCM of any sample size or byte order is
                // kept as it is.
                if (fmt.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
                    // Frame size is channels × 2 bytes (16 bits each) and the frame rate equals
                    // the sample rate; for stereo input that gives 4 bytes per frame.
                    fmt = new AudioFormat(
                        AudioFormat.Encoding.PCM_SIGNED, fmt.getSampleRate(),
                        16, fmt.getChannels(), fmt.getChannels() * 2, fmt.getSampleRate(), false);
                    ais = AudioSystem.getAudioInputStream(fmt, ais);
                }
                // The whole stream is read into memory, and the format stored is the converted one
                // when a conversion took place.
                return new Sound(ais.getFormat(), ais.readAllBytes());
            }
        }

        /** 44.1 kHz 16-bit mono silence. */
        static Sound silence(double seconds) {
            AudioFormat fmt = new AudioFormat(44100f, 16, 1, true, false);
            // Two bytes per mono 16-bit frame: 1 s gives 44100 frames and 88200 zero bytes, and
            // 0.5 s gives 44100 bytes.
            return new Sound(fmt, new byte[(int) (seconds * 44100) * 2]);
        }

        void save(File f) throws IOException {
            // The stream length is given in frames, not bytes, so the WAVE header records the
            // right duration.
            AudioInputStream ais = new AudioInputStream(new ByteArrayInputStream(pcm), format, frames());
            AudioSystem.write(ais, AudioFileFormat.Type.WAVE, f);
        }

        /**
         * Any trailing bytes that do not fill a whole frame are left out of the count.
         */
        int frames() { return pcm.length / format.getFrameSize(); }

        /**
         * For 88200 bytes of 16-bit mono at 44100 frames per second: 44100 frames, 1.0 s.
         */
        double seconds() { return frames() / (double) format.getFrameRate(); }

        /** First channel of a frame as -1..1, read from its two most significant bytes. */
        float sample(int frame) {
            int bytes = format.getSampleSizeInBits() / 8;
            int off   = frame * format.getFrameSize();
            // hi is the most significant byte of the first channel: the first byte for big-endian,
            // the last of the sample for little-endian.
            int hi    = format.isBigEndian() ? off : off + bytes - 1;
            // 8-bit samples have no second byte, so lo is 0 and only the top byte counts.
            int lo    = bytes < 2 ? 0 : (pcm[format.isBigEndian() ? hi + 1 : hi - 1] & 0xFF);
            // pcm[hi] keeps its sign when widened, so bytes 0x00,0x40 (little-endian) give
            // 0x4000/32768 = 0.5 and 0x00,0x80 give -1.0. For 24-bit samples only the top two
            // bytes are used.
            return ((pcm[hi] << 8) | lo) / 32768f;
        }
    }
}
