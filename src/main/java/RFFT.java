/**
 * RFFT.java
 *
 *  Fast Fourier Transform
 *
 */
public class RFFT {
    private final int n;
    /**
     * log2 of n, e.g. 10 for n=1024.
     */
    private final int l2n;
    private final double[] sin;
    private final double[] cos;

    /**
     * constractor
     * @param n the number of elements, which should be powers of 2.
     */
    public RFFT(int n) {
        this.n = n;
        int l2 = 0;
        for(int j=n; 1<j; j=j>>1) l2++;
        this.l2n = l2;
        // For n=1000 the loop gives 9 and 1<<9=512, so the size is rejected.
        if((1<<l2n)!=n) {
            throw new IllegalArgumentException("n should powers of 2.");
        }
        // Only a quarter period is tabulated; both transforms index it with i*n/m for i<m/4, which
        // stays below n/4.
        sin = new double[n/4];
        cos = new double[n/4];
        for(int i=0; i<n/4; i++) {
            sin[i] = Math.sin(2 * Math.PI / n * i);
            cos[i] = Math.cos(2 * Math.PI / n * i);
        }
    }

    /**
     *  実数列の順方向FFT（in place）
     */
    void forward(double[] a) {
        int mh, j;

        // Inputs are put in bit-reversed order first, so the butterflies below can work in place.
        scramble(n, a);

        int ti = l2n;
        int m;
        // Span m doubles from 2 to n while ti falls, so i<<ti equals i*n/m and gives angle
        // 2*pi*i/m.
        for(mh=1; (m=mh<<1)<=n; mh=m) {
            int mq = mh>>1;

            ti--;

            for (int jr=0; jr<n; jr+=m) {
                int kr = jr+mh;
                double xr = a[kr];
                a[kr]= a[jr] - xr;
                a[jr]+= xr;
            }

            for (int i=1; i<mq; i++) {
                int idx = (i << ti);
                double wr = cos[idx]; //  cos(TWOPI/p * i)
                double wi =-sin[idx]; // -sin(TWOPI/p * i)
                for (j=0; j<n; j+=m) {
                    int jr = j+i;
                    int ji = j+mh-i;
                    int kr = j+mh+i;
                    int ki = j+m-i;
                    double xr = wr * a[kr] + wi * a[ki];
                    double xi = wr * a[ki] - wi * a[kr];
                    a[kr] = -a[ji] + xi;
                    a[ki] =  a[ji] + xi;
                    a[ji] =  a[jr] - xr;
                    a[jr] =  a[jr] + xr;
                }
            }
        }
    }

void inverse(double[] a) {
/* forward() の結果から元の実数列を復元する（in place） */

    a[0] *= 0.5;
    // With these halvings, inverse(forward(a)) returns a multiplied by n/2; for n=2 this is
    // checked directly.
    a[n/2] *= 0.5;

    int mh;
    int ti = 0;
    // Runs the spans in reverse, n down to 2, with ti rising from 0, undoing forward() stage by
    // stage.
    for(int m=n; (mh=m>>1)>=1; m=mh) {
        int mq = mh>>1;

        int jr;
        for(jr=0; jr<n; jr+=m) {
            int kr = jr + mh;
            double xr = a[jr] - a[kr];
            a[jr] += a[kr];
            a[kr] = xr;
        }

        for(int i=1; i<mq; i++) {
            int idx = (i << ti);
            double wr = cos[idx]; //  cos(TWOPI/p * i)
            double wi = sin[idx]; //  sin(TWOPI/p * i)
            for(int j=0; j<n; j+=m) {
                jr = j+i;
                int ji = j+mh-i;
                int kr = j+mh+i;
                int ki = j+m-i;
                double xr = a[jr] - a[ji];
                double xi = a[ki] + a[kr];
                a[jr] =  a[jr] + a[ji];
                a[ji] =  a[ki] - a[kr];
                a[kr] =  wr * xr + wi * xi;
                a[ki] =  wr * xi - wi * xr;
            }
        }

        ti++;
    }

    // The bit-reversal reorder comes last here, mirroring its first place in forward().
    scramble(n, a);
}

    /* ビット反転順への並べ替え
   */
    static
    void scramble(int n, double[] a) {
        for(int j=1, i=0; j<n-1; j++) {
            // Sets i to the bit reversal of j by adding the top bit with the carry moving
            // downward; for n=8, j=1 gives i=4 and j=3 gives i=6.
            for(int k=n>>1; k>(i^=k); k=k>>1);
            // Swapping only when j<i exchanges each pair once.
            if(j<i) {
                double x = a[j];
                a[j] = a[i];
                a[i] = x;
            }
        }
    }
}
