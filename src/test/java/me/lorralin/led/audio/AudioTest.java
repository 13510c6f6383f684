package me.lorralin.led.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AudioTest {
    /** frames of a stereo sine that sits on FFT bin `bin` of 2048 at 48 kHz, after `dc` frames of a constant. */
    private static float[][] sine(int bin, int dc) {
        float[][] buf = new float[dc + 2048][];
        for (int i = 0; i < buf.length; i++) {
            float v = i < dc ? 1f : (float) Math.sin(2 * Math.PI * bin * (i - dc) / 2048);
            buf[i] = new float[]{v, v};
        }
        return buf;
    }

    @Test
    void fftPutsTheNewestFramesSineInItsBin() {
        Fft.FftResult fr = Fft.fftHzAmpFromBuffer(sine(10, 900), 48_000, 2048);
        // 2048 / 2 + 1 = 1025 bins from DC to Nyquist.
        assertEquals(1025, fr.amps.length);
        // Bin 10 is 10 × 48 000 / 2048 = 234.375 Hz.
        assertEquals(234.375f, fr.freqsHz[10]);
        assertEquals(1.0, fr.amps[10], 0.01);
        // Bin 0 near 0 shows the constant frames before the window were left out.
        assertEquals(0.0, fr.amps[0], 0.01);
        assertEquals(0.0, fr.amps[30], 0.01);
    }

    @Test
    void bandsToDictNormalisesTheRightBandAndReleasesSlowly() {
        AudioProcessor.BandState state = new AudioProcessor.BandState();
        // Bin 43 is 43 × 23.4375 ≈ 1008 Hz, inside UPPER_MID.
        Fft.FftResult tone = Fft.fftHzAmpFromBuffer(sine(43, 0), 48_000, 2048); // ~1008 Hz
        Map<BandType, Float> bands = AudioProcessor.bandsToDict(tone.freqsHz, tone.amps, state);
        // All eight bands are always present. Only the band holding the tone is non-zero.
        assertEquals(8, bands.size());
        assertEquals(1.0f, bands.get(BandType.UPPER_MID), 0.01f);
        bands.forEach((band, value) -> assertTrue(band == BandType.UPPER_MID || value == 0f, band + "=" + value));

        float[] silence = new float[tone.amps.length];
        bands = AudioProcessor.bandsToDict(tone.freqsHz, silence, state);
        // After silence the band falls to 0.5 / 0.995 ≈ 0.503, not to 0.
        assertEquals(0.5f / 0.995f, bands.get(BandType.UPPER_MID), 0.01f);
    }

    @Test
    void ringBufferKeepsTheNewestFramesOldestFirst() {
        // Holds four single-channel frames.
        AudioCapture.AudioRingBuffer ring = new AudioCapture.AudioRingBuffer(4, 1, 1);
        ring.push(new float[][]{{1}, {2}, {3}});
        ring.push(new float[][]{{4}, {5}, {6}});
        assertArrayEquals(new float[]{3, 4, 5, 6}, flat(ring.snapshot()));
        // Pushing more frames than fit keeps only the last four.
        ring.push(new float[][]{{7}, {8}, {9}, {10}, {11}});
        assertArrayEquals(new float[]{8, 9, 10, 11}, flat(ring.snapshot()));
    }

    @Test
    void captureEndsWhenParecExits() throws Exception {
        assumeTrue(new ProcessBuilder("pactl", "info").start().waitFor() == 0, "PulseAudio is not running");
        List<ProcessHandle> before = ProcessHandle.current().children().toList();
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        new AudioCapture.PulseMonitorCapture(new AudioCapture.AudioCaptureConfig(), new AudioCapture.AudioRingBuffer(0.1, 48_000, 2)).start();
        // Picks out the capture thread started here, by name, among threads that did not exist
        // before.
        Thread capture = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !threads.contains(t) && t.getName().equals("PulseMonitorCapture")).findFirst().orElseThrow();
        List<ProcessHandle> parec = List.of();
        // Waits up to 2 s for a new child process whose command line names a monitor source.
        for (int i = 0; i < 100 && parec.isEmpty(); i++) {
            Thread.sleep(20);
            parec = ProcessHandle.current().children()
                    .filter(p -> !before.contains(p) && p.info().commandLine().orElse("").contains(".monitor")).toList();
        }
        // Killing parec must end the capture thread within 2 s.
        parec.forEach(ProcessHandle::destroy);
        capture.join(2000);
        assertFalse(parec.isEmpty() || capture.isAlive());
    }

    private static float[] flat(float[][] frames) {
        float[] out = new float[frames.length];
        for (int i = 0; i < frames.length; i++) out[i] = frames[i][0];
        return out;
    }
}
