/*
 * Captures system audio on Linux by finding the default sink through `pactl info` and running
 * `parec` on that sink's `.monitor` source. The 16-bit PCM stream is decoded into float frames in
 * [-1, 1) and pushed into a lock-guarded circular buffer, from which readers take time-ordered
 * snapshots. PulseMonitorCapture.start spawns a daemon thread running runLoop. That thread owns
 * the parec process, keeps partial chunks between reads and pushes one block per complete chunk.
 * stop raises a volatile flag, destroys the process so the blocking read returns, and waits up to
 * two seconds.
 */
package me.lorralin.led.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A tiny PulseAudio monitor reader for Linux (uses pactl and parec).
 * Captures from the monitor source of the default sink so you hear the system audio.
 * <p>
 * Usage:
 * AudioCapture.AudioRingBuffer ring = new AudioCapture.AudioRingBuffer(0.08, 48_000, 2);
 * AudioCapture.PulseMonitorCapture cap = new AudioCapture.PulseMonitorCapture(new AudioCapture.AudioCaptureConfig(), ring);
 * cap.start();
 * float[][] buf = ring.snapshot(); // [frames][channels] in [-1,1]
 * // ...
 * cap.stop();
 */
public final class AudioCapture {

    // ==========================================
    // Exceptions
    // ==========================================
    public static final class PulseError extends RuntimeException {
        public PulseError(String msg) {
            super(msg);
        }

        public PulseError(String msg, Throwable t) {
            super(msg, t);
        }
    }

    // ==========================================
    // Ring Buffer
    // ==========================================
    public static final class AudioRingBuffer {
        /**
         * Frame f, channel c sits at index f * channels + c.
         */
        private final float[] buf;              // interleaved float samples length = sizeFrames * channels
        private final int channels;
        private final int sizeFrames;
        /**
         * Next slot to write; once the buffer has wrapped it is also the oldest frame, which is
         * why snapshot starts reading here. Kept in [0, sizeFrames).
         */
        private int idxFrames = 0;
        /**
         * Guards buf and idxFrames so that push on the capture thread and snapshot on reader
         * threads see whole frames.
         */
        private final ReentrantLock lock = new ReentrantLock();

        public AudioRingBuffer(double seconds, int sampleRate, int channels) {
            this.channels = channels;
            // Capacity is rounded and is at least one frame: 0.08 s at 48000 Hz gives 3840 frames,
            // and 0.10 s gives 4800.
            this.sizeFrames = Math.max(1, (int) Math.round(seconds * sampleRate));
            this.buf = new float[this.sizeFrames * this.channels];
        }

        /**
         * Push a block of frames: float[frames][channels] with values in [-1,1].
         */
        public void push(float[][] block) {
            // Each row must hold at least channels floats, or arraycopy throws; values beyond
            // channels are ignored.
            int frames = block.length;
            lock.lock();
            try {
                // A block as large as the whole buffer replaces it with its newest frames in
                // order, so the oldest frame lands in slot 0 and the write index resets.
                if (frames >= sizeFrames) {
                    // Keep last sizeFrames frames
                    int start = frames - sizeFrames;
                    for (int f = 0; f < sizeFrames; f++) {
                        float[] src = block[start + f];
                        int base = f * channels;
                        if (channels >= 0) {
                            System.arraycopy(src, 0, buf, base, channels);
                        }
                    }
                    idxFrames = 0;
                    return;
                }

                // A block that fits before the end is copied straight in; otherwise it is split
                // and the rest wraps to slot 0. For example, with 4800 frames, idxFrames 4500 and
                // 512 frames, 300 frames fill slots 4500..4799, 212 fill slots 0..211, and
                // idxFrames becomes 5012 % 4800 = 212.
                int end = idxFrames + frames;
                if (end <= sizeFrames) {
                    for (int f = 0; f < frames; f++) {
                        int dstFrame = idxFrames + f;
                        int base = dstFrame * channels;
                        float[] src = block[f];
                        if (channels >= 0) {
                            System.arraycopy(src, 0, buf, base, channels);
                        }
                    }
                } else {
                    int first = sizeFrames - idxFrames;
                    // fill tail
                    for (int f = 0; f < first; f++) {
                        int base = (idxFrames + f) * channels;
                        float[] src = block[f];
                        if (channels >= 0) {
                            System.arraycopy(src, 0, buf, base, channels);
                        }
                    }
                    // wrap to head
                    int remain = frames - first;
                    for (int f = 0; f < remain; f++) {
                        int base = f * channels;
                        float[] src = block[first + f];
                        if (channels >= 0) {
                            System.arraycopy(src, 0, buf, base, channels);
                        }
                    }
                }
                idxFrames = end % sizeFrames;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Return a snapshot float[sizeFrames][channels] in time order (oldest→newest).
         */
        public float[][] snapshot() {
            // Copies under the lock, so callers get their own arrays that later pushes can't
            // change. Slots never written read as 0, so early snapshots begin with silence.
            lock.lock();
            try {
                float[][] out = new float[sizeFrames][channels];
                int outPos = 0;
                // tail: [idxFrames..sizeFrames)
                for (int f = idxFrames; f < sizeFrames; f++) {
                    int base = f * channels;
                    System.arraycopy(buf, base, out[outPos], 0, channels);
                    outPos++;
                }
                // head: [0..idxFrames)
                for (int f = 0; f < idxFrames; f++) {
                    int base = f * channels;
                    System.arraycopy(buf, base, out[outPos], 0, channels);
                    outPos++;
                }
                return out;
            } finally {
                lock.unlock();
            }
        }

        public int sizeFrames() {
            return sizeFrames;
        }

        public int channels() {
            return channels;
        }
    }

    // ==========================================
    // Config
    // ==========================================
    public static final class AudioCaptureConfig {
        public int rate = 48_000;
        public int channels = 2;
        public int framesPerChunk = 512; // read this many frames per loop
        /**
         * runLoop sizes and decodes samples as 16-bit little-endian whatever this string holds, so
         * the two have to stay in step.
         */
        public String format = "s16le"; // signed 16-bit little endian
        public int latencyMsec = 10;
    }

    // ==========================================
    // Helpers
    // ==========================================
    private static String runCmd(List<String> cmd) {
        // Reads all of stdout, then all of stderr, before waiting for the exit code. A nonzero
        // exit raises PulseError carrying both outputs, and an I/O failure or interrupt raises it
        // with the cause and sets the interrupt flag.
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(false).start();
            String stdout = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String stderr = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            int rc = p.waitFor();
            if (rc != 0)
                throw new PulseError("Command failed: " + String.join(" ", cmd) + "\nSTDOUT:\n" + stdout + "\nSTDERR:\n" + stderr);
            return stdout;
        } catch (IOException | InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PulseError("Command failed: " + String.join(" ", cmd), e);
        }
    }

    public static String getDefaultSinkName() {
        // Matches the key case-insensitively but takes the value from the original line, split at
        // the first colon only, so "Default Sink: speakers" yields "speakers".
        String out = runCmd(List.of("pactl", "info"));
        for (String line : out.split("\n")) {
            String l = line.trim().toLowerCase(Locale.ROOT);
            if (l.startsWith("default sink:")) {
                return line.split(":", 2)[1].trim();
            }
        }
        throw new PulseError("Couldn't find Default Sink in `pactl info`");
    }

    public static String getMonitorSourceForSink(String sinkName) {
        // "speakers" becomes "speakers.monitor".
        return sinkName + ".monitor";
    }

    // ==========================================
    // Pulse Monitor Capture
    // ==========================================
    public static final class PulseMonitorCapture {
        private final AudioCaptureConfig cfg;
        private final AudioRingBuffer ring;
        /**
         * Written by stop and read by the capture thread; start clears it, so a stopped capture
         * can run again.
         */
        private volatile boolean stop = false;
        private Thread thread;
        /**
         * Destroyed by stop so that a read blocked on its output returns.
         */
        private Process proc;

        public volatile String sourceName;
        /**
         * Seconds from System.nanoTime, which has an arbitrary origin, so only differences between
         * such readings are meaningful.
         */
        public volatile double lastPushMonoSec = 0.0;

        public PulseMonitorCapture(AudioCaptureConfig cfg, AudioRingBuffer ring) {
            this.cfg = cfg;
            this.ring = ring;
        }

        public void start() {
            // Calling start while the capture thread is still alive does nothing.
            if (this.thread != null && this.thread.isAlive()) return;
            this.stop = false;
            this.thread = new Thread(this::runLoop, "PulseMonitorCapture");
            // Daemon, so a running capture never keeps the JVM from exiting.
            this.thread.setDaemon(true);
            this.thread.start();
        }

        public void stop() {
            // The flag is set before parec is destroyed, so the loop treats the resulting end of
            // stream or IOException as shutdown rather than raising PulseError.
            this.stop = true;
            if (this.proc != null) this.proc.destroy();
            if (this.thread != null) {
                try {
                    // Waits at most 2000 ms; the thread may still be alive afterwards.
                    this.thread.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        private void runLoop() {
            // Runs on the capture thread, so failing to find the sink or start parec throws there
            // and ends that thread, not in start's caller.
            String sink = getDefaultSinkName();
            this.sourceName = getMonitorSourceForSink(sink);

            int bytesPerSample = 2;  // s16le
            // Bytes per pushed block: 512 frames * 2 channels * 2 bytes = 2048 with the defaults.
            int chunkBytes = cfg.framesPerChunk * cfg.channels * bytesPerSample;

            List<String> cmd = new ArrayList<>();
            cmd.add("parec");
            cmd.add("-d");
            cmd.add(sourceName);
            cmd.add("--format=" + cfg.format);
            cmd.add("--rate=" + cfg.rate);
            cmd.add("--channels=" + cfg.channels);
            cmd.add("--latency-msec=" + cfg.latencyMsec);

            try {
                this.proc = new ProcessBuilder(cmd)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();

                InputStream in = this.proc.getInputStream();

                byte[] readBuf = new byte[4096];
                ByteArrayOutputStream pending = new ByteArrayOutputStream(8192);

                while (!stop) {
                    int n = in.read(readBuf);
                    // End of stream without stop means parec ended; with stop set, the loop just
                    // goes back to its stop check.
                    if (n < 0 && !stop) throw new PulseError("parec exited");
                    if (n <= 0) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        continue;
                    }
                    pending.write(readBuf, 0, n);
                    // Example: 1000 leftover bytes plus a 4096-byte read give 5096 bytes, so two
                    // 2048-byte blocks are pushed and 1000 bytes are kept.
                    byte[] pend = pending.toByteArray();

                    int off = 0;
                    while ((pend.length - off) >= chunkBytes) {
                        float[][] block = decodeS16LEToFloat(pend, off, chunkBytes, cfg.channels);
                        ring.push(block);
                        lastPushMonoSec = monotonicSeconds();
                        off += chunkBytes;
                    }
                    // pending is rebuilt only when something was consumed; otherwise its bytes
                    // wait for the next read.
                    if (off > 0) {
                        // keep remainder
                        pending.reset();
                        if (off < pend.length) {
                            pending.write(pend, off, pend.length - off);
                        }
                    }
                }
            } catch (IOException e) {
                // An IOException after stop is the expected result of destroying parec and is
                // dropped.
                if (!stop) throw new PulseError("parec failed", e);
            } finally {
                // parec is destroyed on every exit path, including a PulseError from an early end
                // of stream.
                if (proc != null) {
                    proc.destroy();
                }
            }
        }

        /**
         * The low byte is masked to 0..255 and the high byte keeps its sign. Bytes 00 80 give
         * -32768, or -1.0, and FF 7F give 32767, about 0.99997.
         */
        private static float[][] decodeS16LEToFloat(byte[] src, int off, int len, int channels) {
            int samples = len / 2; // int16 count
            // Trailing bytes that don't make up a whole frame are ignored; runLoop passes whole
            // chunks.
            int frames = samples / channels;
            float[][] out = new float[frames][channels];
            int i = off;
            for (int f = 0; f < frames; f++) {
                for (int c = 0; c < channels; c++) {
                    int lo = src[i++] & 0xFF;
                    int hi = src[i++];
                    short s = (short) ((hi << 8) | lo);
                    out[f][c] = (float) (s / 32768.0);
                }
            }
            return out;
        }

        private static double monotonicSeconds() {
            return System.nanoTime() / 1_000_000_000.0;
        }
    }

}
