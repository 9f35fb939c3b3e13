package ai.ors.whitenoise.util;

/**
 * In-place complex radix-2 fast Fourier transform, as Equalizer uses it on 1024-sample chunks.
 */
public class FFT {

    /**
     * Transforms the complex signal (real, imag) in place; both arrays have the same length, a
     * power of two. The inverse transform is scaled by 1/n, so a forward then an inverse transform
     * give back the samples.
     */
    public static void transform(double[] real, double[] imag, boolean inverse) {
        // Both arrays are rearranged and overwritten; nothing is copied.
        int n = real.length;
        // Bit-reversal permutation
        for (int i = 1, j = 0; i < n; i++) {
            // j steps through i's bit-reversed values: a carry runs down from the top bit. For n =
            // 8, i = 1, 2, 3 give j = 4, 2, 6.
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            // Each pair is swapped only when i < j, so it moves once; a second swap would undo it.
            if (i < j) {
                double t = real[i];
                real[i] = real[j];
                real[j] = t;
                t = imag[i];
                imag[i] = imag[j];
                imag[j] = t;
            }
        }
        // Butterflies, doubling the span each pass
        for (int len = 2; len <= n; len <<= 1) {
            // The forward transform turns by a negative angle and the inverse by a positive one.
            double angle = 2 * Math.PI / len * (inverse ? 1 : -1);
            double wReal = Math.cos(angle);
            double wImag = Math.sin(angle);
            for (int start = 0; start < n; start += len) {
                double uReal = 1;
                double uImag = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = start + k;
                    int b = a + len / 2;
                    double vReal = real[b] * uReal - imag[b] * uImag;
                    double vImag = real[b] * uImag + imag[b] * uReal;
                    real[b] = real[a] - vReal;
                    imag[b] = imag[a] - vImag;
                    real[a] += vReal;
                    imag[a] += vImag;
                    // next holds the new real part so the old uReal is still there for uImag.
                    double next = uReal * wReal - uImag * wImag;
                    uImag = uReal * wImag + uImag * wReal;
                    uReal = next;
                }
            }
        }
        if (inverse) {
            for (int i = 0; i < n; i++) {
                real[i] /= n;
                imag[i] /= n;
            }
        }
    }
}
