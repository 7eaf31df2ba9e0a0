/*
 * Checks RFFT against a direct DFT on 16 seeded random values, and checks that a length that is
 * not a power of two is rejected.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;
import org.junit.jupiter.api.Test;

public class RFFTTest {
    @Test
    void forwardMatchesDftAndInverseScalesByHalfN() {
        int n = 16;
        double[] x = new double[n];
        Random r = new Random(1);
        for(int i=0; i<n; i++) x[i] = r.nextDouble() - 0.5;
        double[] a = x.clone();
        RFFT fft = new RFFT(n);

        fft.forward(a);
        // forward leaves the real parts in a[0..n/2] and the negated imaginary part of bin k at
        // a[n-k]. Bins 0 and n/2 have no imaginary slot.
        for(int k=0; k<=n/2; k++) {
            double re = 0, im = 0;
            for(int t=0; t<n; t++) {
                re += x[t] * Math.cos(2*Math.PI*k*t/n);
                im -= x[t] * Math.sin(2*Math.PI*k*t/n);
            }
            assertEquals(re, a[k], 1e-12, "re " + k);
            if(0 < k && k < n/2) assertEquals(-im, a[n-k], 1e-12, "im " + k);
        }

        fft.inverse(a);
        // A round trip returns n/2 times the input, which is 8x for n = 16.
        for(int i=0; i<n; i++) assertEquals(n/2.0 * x[i], a[i], 1e-12);
    }

    @Test
    void lengthMustBePowerOfTwo() {
        assertThrows(IllegalArgumentException.class, () -> new RFFT(12));
    }
}
