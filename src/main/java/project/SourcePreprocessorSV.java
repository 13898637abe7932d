/*
 * Rewrites VectorJava source text before it goes to javac: process runs nine regex replacements in
 * a fixed sequence over the whole string. Sound calls become calls on a generated _VJSound class,
 * and Video calls become ##VJ_CMD## command lines printed through _VJRuntime.print.
 * getVJSoundSource returns the Java text of that _VJSound class, and hasSoundUsage tests the
 * source text for sound calls. The patterns are immutable static constants with no other state, so
 * the methods do not depend on the order they are called in.
 */
package project;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SourcePreprocessorSV — Precompila i comandi speciali di VectorJava
 * in codice Java compilabile da javac.
 *
 * ┌─────────────────────────────────────────────────────────────────┐
 * │  TRASFORMAZIONI                                                 │
 * │                                                                 │
 * │  Sound.play("beep.wav");                                        │
 * │    →  _VJSound.play("beep.wav");                                │
 * │                                                                 │
 * │  Sound.loop("theme.wav");                                       │
 * │    →  _VJSound.loop("theme.wav");                               │
 * │                                                                 │
 * │  Sound.stop("beep.wav");                                        │
 * │    →  _VJSound.stop("beep.wav");                                │
 * │                                                                 │
 * │  Sound.stopAll();                                               │
 * │    →  _VJSound.stopAll();                                       │
 * │                                                                 │
 * │  Sound.setVolume("theme.wav", 0.5f);                            │
 * │    →  _VJSound.setVolume("theme.wav", (float)(0.5f));           │
 * │                                                                 │
 * │  Video.play("v.mp4", 20, 20, 640, 360);                         │
 * │    →  _VJRuntime.print("##VJ_CMD## VIDEO_PLAY ...");            │
 * │                                                                 │
 * │  Video.stop();   Video.pause();   Video.resume();               │
 * │    →  _VJRuntime.print("##VJ_CMD## VIDEO_STOP" / ...);          │
 * └─────────────────────────────────────────────────────────────────┘
 */
public class SourcePreprocessorSV {

    // ── Regex per i comandi speciali ──────────────────────────────────────────

    private static final Pattern SOUND_STOP_ALL = Pattern.compile(
            "\\bSound\\.stopAll\\s*\\(\\s*\\)\\s*;",
            Pattern.MULTILINE);

        /**
         * The argument group [^)]+ stops at the first closing parenthesis, so a call such as
         * Sound.play(name()) cannot reach the required semicolon and is left unchanged. An empty
         * argument list never matches either.
         */
        private static final Pattern SOUND_PLAY = Pattern.compile(
            "\\bSound\\.play\\s*\\(([^)]+)\\)\\s*;",
            Pattern.MULTILINE);

        private static final Pattern SOUND_LOOP = Pattern.compile(
            "\\bSound\\.loop\\s*\\(([^)]+)\\)\\s*;",
            Pattern.MULTILINE);

        /**
         * A parenthesis must follow stop directly, apart from optional spaces, so Sound.stopAll();
         * never matches here and its order relative to SOUND_STOP_ALL in process does not matter.
         */
        private static final Pattern SOUND_STOP = Pattern.compile(
            "\\bSound\\.stop\\s*\\(([^)]+)\\)\\s*;",
            Pattern.MULTILINE);

        /**
         * The split happens at the first comma: the path is everything before it and the volume is
         * everything after it up to the first closing parenthesis. A comma inside the first
         * argument therefore moves the split point.
         */
        private static final Pattern SOUND_VOLUME = Pattern.compile(
            "\\bSound\\.setVolume\\s*\\(([^,]+),([^)]+)\\)\\s*;",
            Pattern.MULTILINE);

        /**
         * There are five groups, each free of commas, and the last one ends at the first closing
         * parenthesis.
         */
        private static final Pattern VIDEO_PLAY = Pattern.compile(
            "Video\\.play\\s*\\(\\s*([^,]+)\\s*,\\s*([^,]+)\\s*,\\s*([^,]+)\\s*,\\s*([^,]+)\\s*,\\s*([^)]+)\\s*\\)\\s*;",
            Pattern.MULTILINE);

        /**
         * Only the empty-argument form matches; Video.stop with arguments is left as written.
         */
        private static final Pattern VIDEO_STOP = Pattern.compile(
            "Video\\.stop\\s*\\(\\s*\\)\\s*;",
            Pattern.MULTILINE);

        private static final Pattern VIDEO_PAUSE = Pattern.compile(
            "Video\\.pause\\s*\\(\\s*\\)\\s*;",
            Pattern.MULTILINE);

        private static final Pattern VIDEO_RESUME = Pattern.compile(
            "Video\\.resume\\s*\\(\\s*\\)\\s*;",
            Pattern.MULTILINE);

    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Trasforma il sorgente Java sostituendo i comandi speciali
     * con chiamate a _VJSound e _VJRuntime.print.
     */
        public static String process(String source) {
            // In _VJSound the letter S follows a word character, so the \b anchor keeps already
            // rewritten text from matching again. Each replacement goes through
            // Matcher.quoteReplacement, so a $ or backslash in the user's arguments is copied
            // literally instead of being read as a group reference. trim removes spaces captured
            // next to the parentheses.
            source = SOUND_PLAY.matcher(source)
                .replaceAll(mr -> Matcher.quoteReplacement("_VJSound.play(" + mr.group(1).trim() + ");"));

            source = SOUND_LOOP.matcher(source)
                .replaceAll(mr -> Matcher.quoteReplacement("_VJSound.loop(" + mr.group(1).trim() + ");"));

            source = SOUND_STOP.matcher(source)
                .replaceAll(mr -> Matcher.quoteReplacement("_VJSound.stop(" + mr.group(1).trim() + ");"));

            source = SOUND_STOP_ALL.matcher(source)
                .replaceAll(Matcher.quoteReplacement("_VJSound.stopAll();"));

            // The cast lets a double expression compile against the float parameter:
            // Sound.setVolume("a.wav", vol * 2); becomes _VJSound.setVolume("a.wav", (float)(vol *
            // 2));.
            source = SOUND_VOLUME.matcher(source)
                .replaceAll(mr -> Matcher.quoteReplacement(
                    "_VJSound.setVolume(" + mr.group(1).trim() + ", (float)(" + mr.group(2).trim() + "));"));

            // Each argument is wrapped in parentheses before being joined by string concatenation,
            // so an expression keeps its own value. With 10+10 as the x argument, the printed line
            // holds 20; without the parentheses it would read 1010. The result is one print call
            // that outputs VIDEO_PLAY and the five values separated by spaces.
            source = VIDEO_PLAY.matcher(source)
                .replaceAll(mr -> Matcher.quoteReplacement(
                    "_VJRuntime.print(\"##VJ_CMD## VIDEO_PLAY \" + (" + mr.group(1).trim() + ") + \" \" + ("
                        + mr.group(2).trim() + ") + \" \" + (" + mr.group(3).trim() + ") + \" \" + ("
                        + mr.group(4).trim() + ") + \" \" + (" + mr.group(5).trim() + "));"));

            // Stop, pause and resume take no arguments, so each becomes a constant print of its
            // command keyword.
            source = VIDEO_STOP.matcher(source)
                .replaceAll(Matcher.quoteReplacement("_VJRuntime.print(\"##VJ_CMD## VIDEO_STOP\");"));

            source = VIDEO_PAUSE.matcher(source)
                .replaceAll(Matcher.quoteReplacement("_VJRuntime.print(\"##VJ_CMD## VIDEO_PAUSE\");"));

            source = VIDEO_RESUME.matcher(source)
                .replaceAll(Matcher.quoteReplacement("_VJRuntime.print(\"##VJ_CMD## VIDEO_RESUME\");"));

            // Text containing none of the nine calls comes back with the same content.
            return source;
        }

    /**
     * Restituisce true se il sorgente contiene "Sound." o "_VJSound.".
     */
    public static boolean hasSoundUsage(String source) {
        // This is a plain substring test over the whole text, so any occurrence of Sound. counts,
        // including ones inside string literals or comments.
        return source.contains("Sound.") || source.contains("_VJSound.");
    }

    /**
     * Genera il sorgente Java per la classe _VJSound.
     */
    public static String getVJSoundSource() {
        // The generated class keeps one Clip per path string in a concurrent map. play and loop
        // call stop for that path first, so a repeat restarts the sound and closes the previous
        // clip. Audio that is not already PCM_SIGNED is converted to 16-bit little-endian signed
        // PCM with a frame of channels*2 bytes, 4 for stereo. setVolume clamps the level to
        // 0.0001..1, converts it to 20*log10 decibels (0.5 gives about -6.02 dB, 0 gives -80 dB),
        // then clamps to the gain control's range. Errors go to System.err, not thrown.
        return """
            import javax.sound.sampled.*;
            import java.io.File;
            import java.util.concurrent.ConcurrentHashMap;
            import java.util.Map;

            public class _VJSound {

                private static final Map<String, Clip> CLIPS = new ConcurrentHashMap<>();

                public static void play(String path) {
                    try {
                        stop(path);
                        AudioInputStream ais = AudioSystem.getAudioInputStream(new File(path));
                        AudioFormat      fmt = ais.getFormat();
                        if (fmt.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
                            fmt = new AudioFormat(
                                AudioFormat.Encoding.PCM_SIGNED, fmt.getSampleRate(),
                                16, fmt.getChannels(), fmt.getChannels() * 2, fmt.getSampleRate(), false);
                            ais = AudioSystem.getAudioInputStream(fmt, ais);
                        }
                        Clip clip = AudioSystem.getClip();
                        clip.open(ais);
                        clip.start();
                        CLIPS.put(path, clip);
                    } catch (Exception e) {
                        System.err.println("[Sound] play error: " + e.getMessage());
                    }
                }

                public static void loop(String path) {
                    try {
                        stop(path);
                        AudioInputStream ais = AudioSystem.getAudioInputStream(new File(path));
                        AudioFormat      fmt = ais.getFormat();
                        if (fmt.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
                            fmt = new AudioFormat(
                                AudioFormat.Encoding.PCM_SIGNED, fmt.getSampleRate(),
                                16, fmt.getChannels(), fmt.getChannels() * 2, fmt.getSampleRate(), false);
                            ais = AudioSystem.getAudioInputStream(fmt, ais);
                        }
                        Clip clip = AudioSystem.getClip();
                        clip.open(ais);
                        clip.loop(Clip.LOOP_CONTINUOUSLY);
                        CLIPS.put(path, clip);
                    } catch (Exception e) {
                        System.err.println("[Sound] loop error: " + e.getMessage());
                    }
                }

                public static void stop(String path) {
                    Clip c = CLIPS.remove(path);
                    if (c != null) { if (c.isRunning()) c.stop(); c.close(); }
                }

                public static void stopAll() {
                    for (Clip c : CLIPS.values()) { if (c.isRunning()) c.stop(); c.close(); }
                    CLIPS.clear();
                }

                public static void setVolume(String path, float vol) {
                    Clip c = CLIPS.get(path);
                    if (c == null) return;
                    try {
                        FloatControl fc = (FloatControl) c.getControl(FloatControl.Type.MASTER_GAIN);
                        float dB = (float)(20.0 * Math.log10(Math.max(0.0001, Math.min(1.0, vol))));
                        fc.setValue(Math.max(fc.getMinimum(), Math.min(fc.getMaximum(), dB)));
                    } catch (Exception ignored) {}
                }

                public static boolean isPlaying(String path) {
                    Clip c = CLIPS.get(path);
                    return c != null && c.isRunning();
                }
            }
            """;
    }
}
