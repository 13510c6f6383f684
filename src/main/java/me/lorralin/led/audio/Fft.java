/*
 * Turns the newest window of multi-channel audio frames into a one-sided magnitude spectrum.
 * fftHzAmpFromBuffer averages each frame's channels to mono, applies a Hann window and runs the
 * private in-place radix-2 transform on parallel real and imaginary arrays. It then reads back
 * only the first nFft/2+1 bins as frequency and amplitude pairs.
 */
package me.lorralin.led.audio;

public final class Fft {
    public static final class FftResult {
        public final float[] freqsHz;   // bin k = k * sampleRate / nFft, k = 0..nFft/2
        public final float[] amps;      // a full-scale sine reads ~1.0 at its bin

        public FftResult(float[] freqsHz, float[] amps) {
            this.freqsHz = freqsHz;
            this.amps = amps;
        }
    }

    /**
     * Magnitude spectrum of the newest nFft frames of buf ([frames][channels] in [-1,1]),
     * mixed to mono and Hann windowed. nFft must be a power of two.
     */
    public static FftResult fftHzAmpFromBuffer(float[][] buf, int sampleRate, int nFft) {
        // buf must hold at least nFft frames, or start goes negative and indexing fails; e.g. 1000
        // frames with nFft 512 start at frame 488.
        int start = buf.length - nFft;
        double[] re = new double[nFft];
        double[] im = new double[nFft];
        double windowSum = 0.0;
        for (int i = 0; i < nFft; i++) {
            float[] frame = buf[start + i];
            double mono = 0.0;
            for (float v : frame) mono += v;
            // Weight is 0 at i=0 and 1 at i=nFft/2; over a full period the cosines cancel, so
            // windowSum ends at exactly nFft/2.
            double w = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / nFft);
            // Dividing by the channel count keeps the mix in [-1,1]; a frame with no channels
            // gives 0/0, which is NaN.
            re[i] = mono / frame.length * w;
            windowSum += w;
        }

        fft(re, im);

        int bins = nFft / 2 + 1;
        float[] freqsHz = new float[bins];
        float[] amps = new float[bins];
        for (int k = 0; k < bins; k++) {
            // e.g. 44100 Hz with nFft 1024 puts bin 10 at 430.66 Hz.
            freqsHz[k] = (float) k * sampleRate / nFft;
            // A sine of amplitude A splits into two mirrored bins of A*windowSum/2 each, so
            // 2/windowSum recovers A.
            amps[k] = (float) (Math.hypot(re[k], im[k]) * 2.0 / windowSum);
        }
        return new FftResult(freqsHz, amps);
    }

    // in-place iterative radix-2 FFT
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        // j tracks the bit-reversed value of i by carrying from the top bit down, and swapping
        // only when i<j moves each pair once; e.g. with n=8, 1 swaps with 4 and 3 with 6.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            // The negative angle gives the forward transform; len doubles from 2 to n, one
            // butterfly stage per pass.
            double ang = -2.0 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(ang * k);
                    double wi = Math.sin(ang * k);
                    int a = i + k;
                    int b = a + len / 2;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    // b must be written from the old re[a] and im[a] before a is updated.
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }
}
