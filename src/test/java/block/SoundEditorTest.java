/*
 * Writes a short 8-bit unsigned mono WAV and loads it through SoundEditor.Sound. It checks the
 * conversion to 16-bit signed samples and the derived frame count and length, then saves and
 * reloads the sound and compares the bytes exactly.
 */
package block;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class SoundEditorTest {

    /** An 8-bit unsigned WAV loads as 16-bit signed PCM, draws, and saves back unchanged. */
    @Test
    public void unsignedWavLoadsAsSignedAndSavesRoundTrip() throws Exception {
        File dir = Files.createTempDirectory("snd").toFile();
        File wav = new File(dir, "ramp.wav");
        byte[] ramp = new byte[800];
        // The values wrap every 256 bytes, so 800 bytes hold three full 0..255 ramps plus a
        // 32-byte start of a fourth.
        for (int i = 0; i < ramp.length; i++) ramp[i] = (byte) (i % 256);   // 0 = most negative
        AudioFormat u8 = new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 8000f, 8, 1, 1, 8000f, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(ramp), u8, ramp.length),
            AudioFileFormat.Type.WAVE, wav);

        SoundEditor.Sound s = SoundEditor.Sound.load(wav);
        assertEquals(AudioFormat.Encoding.PCM_SIGNED, s.format.getEncoding());
        assertEquals(16, s.format.getSampleSizeInBits());
        // 800 one-byte mono frames at 8000 frames per second give 0.1 seconds.
        assertEquals(800, s.frames());
        assertEquals(0.1, s.seconds(), 1e-9);
        // Unsigned 0 must map to about -1 and 255 to nearly +1, which shows the sign offset was
        // applied.
        assertEquals(-1f, s.sample(0), 0.01f);
        assertTrue(s.sample(255) > 0.98f);

        File copy = new File(dir, "copy.wav");
        s.save(copy);
        SoundEditor.Sound back = SoundEditor.Sound.load(copy);
        // The copy must keep the converted 16-bit signed format, and its sample bytes must match
        // exactly.
        assertEquals(s.format.toString(), back.format.toString());
        assertArrayEquals(s.pcm, back.pcm);
    }
}
