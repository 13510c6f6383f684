/*
 * Turns captured system audio into a shared snapshot of loudness and per-band levels.
 * startAudioThread wires an AudioCapture ring buffer and monitor capture to a daemon thread. About
 * every 33 ms that thread takes the newest 2048 frames, mixes them to mono for RMS and peak, gets
 * bins from Fft and passes them through bandsToDict, whose BandState carries smoothing and
 * reference levels across calls. Results go into one static AudioState under AUDIO_LOCK, and
 * readers get copies through getAudioStateCopy.
 */
package me.lorralin.led.audio;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class AudioProcessor {
    public static final class AudioState {
        public double ts;          // unix seconds (double)
        public float rms;
        public float peak;
        public final Map<BandType, Float> bands = new LinkedHashMap<>();
    }

    /**
     * Shared by all callers; read and write it only under AUDIO_LOCK.
     */
    private static final AudioState AUDIO_STATE = new AudioState();
    private static final ReentrantLock AUDIO_LOCK = new ReentrantLock();

    /**
     * The copy has its own bands map, so callers can read it without the lock while the audio
     * thread overwrites the shared state.
     */
    public static AudioState getAudioStateCopy() {
        AUDIO_LOCK.lock();
        try {
            AudioState out = new AudioState();
            out.ts = AUDIO_STATE.ts;
            out.rms = AUDIO_STATE.rms;
            out.peak = AUDIO_STATE.peak;
            out.bands.putAll(AUDIO_STATE.bands);
            return out;
        } finally {
            AUDIO_LOCK.unlock();
        }
    }

    // ==========================================
    // DSP / Band Mapping
    // ==========================================
    private static final LinkedHashMap<BandType, int[]> BAND_RANGES = new LinkedHashMap<>();

    static {
        // Ranges are half-open [low, high) Hz, so a 60 Hz bin counts toward BASS, and bins below
        // 20 Hz or from 16000 Hz up fall in no band. Insertion order sets the band order of every
        // output map.
        BAND_RANGES.put(BandType.SUB_BASS, new int[]{20, 60});
        BAND_RANGES.put(BandType.BASS, new int[]{60, 120});
        BAND_RANGES.put(BandType.LOW_MID, new int[]{120, 250});
        BAND_RANGES.put(BandType.MID, new int[]{250, 500});
        BAND_RANGES.put(BandType.UPPER_MID, new int[]{500, 2000});
        BAND_RANGES.put(BandType.PRESENCE, new int[]{2000, 4000});
        BAND_RANGES.put(BandType.TREBLE, new int[]{4000, 8000});
        BAND_RANGES.put(BandType.AIR, new int[]{8000, 16000});
    }

    public static final class BandCfg {
        /**
         * Gain 1.0 on a rise jumps straight to the new level; 0.5 on a fall closes half the gap
         * per call.
         */
        public float attack = 1.0f;
        public float release = 0.5f;
        public float refDecay = 0.995f;
        public float noiseFloor = 1e-3f;
        public float eps = 1e-9f;
    }

    public static final class BandState {
        public final BandCfg cfg = new BandCfg();
        /**
         * Both maps need every band key, since bandsToDict unboxes their values; the constructor
         * seeds smooth at 0 and ref at 1e-3.
         */
        public final Map<BandType, Float> smooth = new HashMap<>();
        public final Map<BandType, Float> ref = new HashMap<>();

        public BandState() {
            for (BandType k : BAND_RANGES.keySet()) {
                smooth.put(k, 0.0f);
                ref.put(k, 1e-3f);
            }
        }
    }

    /**
     * Changes state on each call; amps is indexed in step with freqsHz.
     */
    public static Map<BandType, Float> bandsToDict(float[] freqsHz, float[] amps, BandState state) {
        BandCfg cfg = state.cfg;
        Map<BandType, Float> out = new LinkedHashMap<>();

        for (Map.Entry<BandType, int[]> e : BAND_RANGES.entrySet()) {
            BandType name = e.getKey();
            int f0 = e.getValue()[0];
            int f1 = e.getValue()[1];

            double sumSq = 0.0;
            int cnt = 0;
            for (int i = 0; i < freqsHz.length; i++) {
                float f = freqsHz[i];
                if (f >= f0 && f < f1) {
                    float a = amps[i];
                    sumSq += (double) a * a;
                    cnt++;
                }
            }
            float x = 0.0f;
            // A band's level is the RMS of the amplitudes of its bins; a band with no bins gives
            // 0.
            if (cnt > 0) x = (float) Math.sqrt(sumSq / cnt);

            // noise floor
            x = Math.max(0.0f, x - cfg.noiseFloor);

            // attack/release smoothing
            float prev = state.smooth.get(name);
            // With release 0.5, prev 0.4 and x 0.1: s = 0.4 + 0.5 * (0.1 - 0.4) = 0.25.
            float a = (x > prev) ? cfg.attack : cfg.release;
            float s = prev + a * (x - prev);
            state.smooth.put(name, s);

            // adaptive normalization
            float rPrev = state.ref.get(name);
            float r = rPrev * cfg.refDecay;
            // The reference never falls below s, so y stays within [0, 1] before clamping.
            // Example: rPrev 0.5 and s 0.25 give r = 0.4975 and y ≈ 0.5025.
            r = Math.max(r, Math.max(s, 1e-6f));
            state.ref.put(name, r);

            float y = s / (r + cfg.eps);
            if (y < 0.0f) y = 0.0f;
            if (y > 1.0f) y = 1.0f;

            out.put(name, y);
        }

        return out;
    }

    // ==========================================
    // Background audio thread
    // ==========================================
    public static final class AudioThreadHandle {
        public final Runnable stop;
        public final Thread thread;

        private AudioThreadHandle(Runnable stop, Thread thread) {
            this.stop = stop;
            this.thread = thread;
        }
    }

    public static AudioThreadHandle startAudioThread() {
        // ring buffer for ~100ms
        AudioCapture.AudioRingBuffer ring = new AudioCapture.AudioRingBuffer(0.10, 48_000, 2);
        AudioCapture.AudioCaptureConfig cfg = new AudioCapture.AudioCaptureConfig();
        cfg.rate = 48_000;
        cfg.channels = 2;
        cfg.framesPerChunk = 512;

        AudioCapture.PulseMonitorCapture cap = new AudioCapture.PulseMonitorCapture(cfg, ring);
        cap.start();

        BandState bandState = new BandState();
        final int nFft = 2048;

        // Use a mutable holder so `stop` can flip a field
        final StopFlag stopFlag = new StopFlag();

        Thread t = new Thread(() -> {
            try {
                while (!stopFlag.stop) {
                    float[][] buf = ring.snapshot();
                    if (buf.length < nFft) continue;

                    // The newest 2048 frames, about 42.7 ms at 48 kHz; until the ring fills, part
                    // of this window is silence.
                    int start = buf.length - nFft;

                    // mono mix
                    float[] mono = new float[nFft];
                    for (int i = 0; i < nFft; i++) {
                        // Reads channel 1, so at least two channels are required.
                        float l = buf[start + i][0];
                        float r = buf[start + i][1];
                        mono[i] = 0.5f * (l + r);
                    }

                    // rms/peak
                    double sumSq = 0.0;
                    float peak = 0.0f;
                    for (float v : mono) {
                        sumSq += (double) v * v;
                        float av = Math.abs(v);
                        if (av > peak) peak = av;
                    }
                    float rms = (float) Math.sqrt(sumSq / nFft);

                    // FFT magnitude spectrum
                    Fft.FftResult fr = Fft.fftHzAmpFromBuffer(buf, cfg.rate, nFft);
                    Map<BandType, Float> bandDict = bandsToDict(fr.freqsHz, fr.amps, bandState);

                    // Update global state
                    AUDIO_LOCK.lock();
                    try {
                        // Wall-clock seconds with millisecond resolution.
                        AUDIO_STATE.ts = Instant.now().toEpochMilli() / 1000.0;
                        AUDIO_STATE.rms = rms;
                        AUDIO_STATE.peak = peak;
                        AUDIO_STATE.bands.clear();
                        AUDIO_STATE.bands.putAll(bandDict);
                    } finally {
                        AUDIO_LOCK.unlock();
                    }

                    try {
                        Thread.sleep(33);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }

                }
            } finally {
                // Stopping the capture on any exit, including an exception from Fft or
                // bandsToDict, keeps parec from outliving this thread.
                cap.stop();
            }
        }, "AudioThread");
        t.setDaemon(true);
        t.start();
        // The stop Runnable only sets the flag and doesn't wait; callers can join the returned
        // thread.
        return new AudioThreadHandle(() -> stopFlag.stop = true, t);
    }

    private static final class StopFlag {
        volatile boolean stop = false;
    }
}
