/*
 * Checks that FFT.transform undoes itself and puts a pure tone in the expected bins, that
 * Equalizer.getBands gives ten labels for a 22050 rate in each mode, and that
 * Equalizer.equalizeShortBuffer keeps only whole chunks, rescales them at full weights and
 * silences them at zero weights. Each Random is seeded, so the inputs are the same on every run.
 */
package ai.ors.whitenoise.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Random;

public class EqualizerTest {

    @Test
    public void fftRoundTripsAndPutsAToneInItsBin() {
        double[] real = new double[1024];
        double[] imag = new double[1024];
        Random random = new Random(3);
        for (int i = 0; i < real.length; i++) {
            real[i] = random.nextInt(65536) - 32768;
        }
        double[] samples = real.clone();
        // The transform works in place on both arrays, and the checks below require the inverse
        // pass to undo the forward pass, scaling included, with imag back to zeros.
        FFT.transform(real, imag, false);
        FFT.transform(real, imag, true);
        assertArrayEquals(samples, real, 1e-6);
        assertArrayEquals(new double[1024], imag, 1e-6);

        for (int i = 0; i < real.length; i++) {
            // A unit cosine with 5 whole cycles in 1024 points splits into bins 5 and 1019, each
            // with magnitude 1024 / 2 = 512, and every other bin must be zero.
            real[i] = Math.cos(2 * Math.PI * 5 * i / 1024);
            imag[i] = 0;
        }
        FFT.transform(real, imag, false);
        for (int i = 0; i < real.length; i++) {
            double magnitude = Math.hypot(real[i], imag[i]);
            assertEquals(i == 5 || i == 1024 - 5 ? 512 : 0, magnitude, 1e-6);
        }
    }

    @Test
    public void bandLabelsAt22050() {
        assertArrayEquals(new String[]{"1k", "3k", "5k", "7k", "9k", "11k", "13k", "16k", "18k", "20k"},
                Equalizer.getBands(22050, Equalizer.EQUALIZE_LINEAR));
        assertArrayEquals(new String[]{"10", "40", "100", "230", "480", "980", "1k", "4k", "8k", "16k"},
                Equalizer.getBands(22050, Equalizer.EQUALIZE_LOGARITHMIC));
    }

    @Test
    public void fullWeightsKeepTheSamplesAndZeroWeightsSilenceThem() {
        // 2148 samples are one 2048-sample chunk plus 100 left over.
        short[] samples = new short[2048 + 100];
        Random random = new Random(4);
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (random.nextInt(40000) - 20000);
        }
        int[] full = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        for (int type : new int[]{Equalizer.EQUALIZE_LINEAR, Equalizer.EQUALIZE_LOGARITHMIC}) {
            short[] kept = Equalizer.equalizeShortBuffer(type, full, samples);
            // Trailing samples short of a whole chunk are dropped.
            assertEquals(2048, kept.length);
            // Both start at 0, so the measured span always includes zero.
            int max = 0, min = 0;
            for (int i = 0; i < 2048; i++) {
                max = Math.max(max, samples[i]);
                min = Math.min(min, samples[i]);
            }
            // The range is scaled to span 65536; the end that overshoots is clamped, not wrapped.
            double scale = 65536.0 / (max - min);
            for (int i = 0; i < kept.length; i++) {
                // truncated twice: after the inverse transform and after scaling
                assertEquals(Math.max(-32768, Math.min(32767, samples[i] * scale)), kept[i], scale + 1);
            }
            // All-zero weights must give all-zero output, still trimmed to 2048 samples.
            assertArrayEquals(new short[2048], Equalizer.equalizeShortBuffer(type, new int[10], samples));
        }
    }
}
