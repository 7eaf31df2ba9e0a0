/*
 * Computes an instrumental seismic intensity from three-axis acceleration records. loadFile fills
 * the shared xdata, ydata and zdata lists from either a CSV file or a binary file whose first line
 * starts with "SISlog,". main then sets n and grows N to fit. filter() weights each axis in the
 * frequency domain through RFFT and stores the squared vector magnitude in out, and jma_sis
 * reduces a window of out to one intensity value. filter() must run after n and N are set and
 * before any jma_sis call; with -sti, main also prints intensities for half-overlapping windows
 * and the largest of them.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class JMASIS {
    static ArrayList<Double> xdata = new ArrayList<Double>();
    static ArrayList<Double> ydata = new ArrayList<Double>();
    static ArrayList<Double> zdata = new ArrayList<Double>();

    static double[] out;
    /**
     * fs sets both the frequency of each FFT bin in filter() and the 0.3 s sample count in
     * jma_sis.
     */
    static double fs = 100;    //サンプリング周波数
    /**
     * main doubles this to the smallest power of two not below n, e.g. 3000 samples give 4096,
     * because RFFT rejects any other size.
     */
    static int N = 1024;
    static int n;

    static
    void filter() {
        RFFT fft = new RFFT(N);  //フーリエ係数 等

        // 周波数領域で掛けるフィルター係数
        double[] filt = new double[N];
        double fm = 0.0;
        // Zero gain at DC and at the Nyquist bin (N/2, i.e. 50 Hz at fs=100), so neither passes
        // the filter.
        filt[0] = 0.0;
        filt[N/2] = 0.0;
        for(int i=1; i<N/2; i++) {
            // Bin frequency, e.g. i=1 with N=1024 gives about 0.098 Hz.
            double f = fs / N * i;  // 周波数

            // JMA計測震度計の周波数特性の場合
            double y = f / 10.0;
            // Product of three factors: 1/sqrt(f), the polynomial in y=f/10 raised to -0.5, which
            // shrinks as f grows, and sqrt(1-exp(-(f/0.5)^3)), which tends to 0 as f approaches 0
            // (about 0.795 at f=0.5 Hz).
            filt[i] = Math.pow(1/f, 0.5) *
                        Math.pow(1.0 + 0.694*Math.pow(y,2.0)
                        + 0.241*Math.pow(y,4.0)
                        + 0.0557*Math.pow(y,6.0)
                        + 0.009664*Math.pow(y,8.0)
                        + 0.00134*Math.pow(y,10.0)
                        + 0.000155*Math.pow(y,12.0), -0.5) *
                        Math.pow(1.0 - Math.exp(-Math.pow(f/0.5, 3.0)), 0.5);

            // The mirrored index gets the same weight, so every entry forward() produces for
            // frequency i is scaled alike.
            filt[N-i] = filt[i];

            if(fm < filt[i]) fm = filt[i];
        }

        double[] x = new double[N];
        double[] y = new double[N];
        double[] z = new double[N];
        out = new double[N];
        double xa = 0.0, ya = 0.0, za = 0.0;
        // Only the first n entries receive data; entries n to N-1 stay zero as padding.
        for(int i=0; i<n; i++) {
            xa += x[i] = xdata.get(i);
            ya += y[i] = ydata.get(i);
            za += z[i] = zdata.get(i);
        }

        // The mean is taken over real samples only and subtracted only from them, so the padding
        // stays zero.
        for(int i=0; i<n; i++) {
            x[i] -= xa / n;
            y[i] -= ya / n;
            z[i] -= za / n;
        }

        fft.forward(x);

        for(int i=0; i<N; i++) {
            x[i] *= filt[i];
        }

        fft.inverse(x);

        fft.forward(y);
        for(int i=0; i<N; i++) {
            y[i] *= filt[i];
        }
        fft.inverse(y);

        fft.forward(z);
        for(int i=0; i<N; i++) {
            z[i] *= filt[i];
        }
        fft.inverse(z);

        for(int i=0; i<N; i++) {
            // Each axis value still carries the N/2 gain of the forward/inverse pair; jma_sis
            // divides it out.
            out[i] = x[i]*x[i] + y[i]*y[i] + z[i]*z[i];
        }
    }

    static
    double jma_sis(int offs, int len) {
//区間内で合計0.3秒以上続く最大の値(a03)から震度を算出。

        int n03 = (int)(0.3*fs);
        // Keeps the n03 largest values seen so far in descending order, starting from zeros.
        double[] tops = new double[n03];
        for(int i=0; i<len; i++) {
            double v = out[offs+i];
            // A value not above the smallest kept one cannot enter the list.
            if(v<=tops[n03-1]) continue;

            for(int j=0; j<n03; j++) {
                if(tops[j]<v) {
                    // Shifts smaller entries down one slot, dropping the last, to open slot j.
                    for(int k=n03-1; j<k; k--)
                        tops[k] = tops[k-1];
                    tops[j] = v;
                    break;
                }
            }
        }
        // tops[n03-1] is the 30th-largest value at fs=100, the level reached for 0.3 s in total;
        // the factor (2/N)^2 removes the squared N/2 transform gain.
        double a03 = tops[n03-1] * 2.0/N * 2.0/N;

        // a03 is a squared amplitude, so log10(a03) equals 2*log10 of the amplitude; e.g. a03=100
        // gives 2.94.
        double jma_i = 1.0 * Math.log10(a03) + 0.94;

        // Results below zero, from a03 under about 0.115, are clamped to 0.
        if(jma_i<0.0) jma_i = 0.0;

        return jma_i;
    }

    static
    void loadFile(String filename) {
        File file = new File(filename);
        int lno = 1;
        try(BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line = br.readLine();
            if(line == null) throw new IOException("empty file");
            if(!line.startsWith("SISlog,")) {
                // csv file
                System.out.println(line);
                line = br.readLine();
                while(line != null) {
                    lno++;
                    // Lines not starting, after spaces or tabs, with a digit or minus are treated
                    // as text and echoed.
                    if(!line.matches("^[ \\t]*[-0-9].*")) {
                        System.out.println(line);
                    } else {
                        String[] t = line.split("[ \\t]*,[ \\t]*");
                        if(t.length != 3 && t.length !=4) {
                            System.err.println("token count mismatch.");
                            System.exit(0);
                        }
                        // The last three tokens are x, y, z, so with four tokens the first column
                        // is skipped; e.g. "0.01, 1.2, -0.3, 9.8" gives x=1.2.
                        xdata.add(Double.parseDouble(t[t.length-3]));
                        ydata.add(Double.parseDouble(t[t.length-2]));
                        zdata.add(Double.parseDouble(t[t.length-1]));
                    }
                    line = br.readLine();
                }
            } else {
                // dat file
                String[] tok = line.split(",");
                if(tok.length < 11) {
                    System.err.println("token count mismatch.");
                    System.exit(0);
                }

                if(!"V1.0".equalsIgnoreCase(tok[2]) || !"float".equalsIgnoreCase(tok[3])) {
                    System.err.println("format version mismatch.");
                    System.exit(0);
                }

                // Header fields: tok[1] is the header length in bytes, tok[4] the byte order
                // (anything but BE means little-endian), and tok[5]/tok[6] the gain.
                int headSize = Integer.parseInt(tok[1]);
                boolean big = "BE".equalsIgnoreCase(tok[4]);
                double gain = Double.parseDouble(tok[5]) / Double.parseDouble(tok[6]);

                try(FileInputStream stream = new FileInputStream(file)) {
                    FileChannel chan = stream.getChannel().position(headSize);

                    ByteBuffer bb = ByteBuffer.allocate(3*4);
                    bb.order(big ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).clear();
                    // Each pass reads up to 12 bytes; a full buffer is one record of three floats,
                    // x then y then z, each scaled by gain.
                    while(3*4 <= chan.read(bb)) {
                        bb.flip();
                        xdata.add(gain * bb.getFloat());
                        ydata.add(gain * bb.getFloat());
                        zdata.add(gain * bb.getFloat());
                        bb.clear();
                    }
                }
            }
        } catch(IOException e) {
            // lno advances only in the CSV branch, so for SISlog files it stays 1.
            System.err.println("error in "+lno);
            e.printStackTrace();
            System.exit(0);
        }
        System.out.println("*** "+filename+": "+xdata.size()+" samples.");
    }

    public static void main(String args[]) {
        if(args.length == 0) {
            System.err.println("usage:  java -jar jmasis.jar [option] filename");
            System.err.println("option: -sti [len]  print short-term intensity.");
            System.err.println("                    (len:samples, default=1024)");
            System.exit(0);
        }
        String filename = null;
        int len = 0;
        for(int i=0; i<args.length; i++) {
            if("-sti".equals(args[i])) {
                // -sti alone uses 1024; a digit-only next argument replaces it and is consumed.
                len = 1024;
                if(i+1 < args.length && args[i+1].matches("[0-9]+"))
                    len = Integer.parseInt(args[++i]);
            } else if(!args[i].startsWith("-")){
                // The first argument not starting with "-" is the file name; later arguments are
                // not read.
                filename = args[i];
                break;
            }
        }

        loadFile(filename);

        n = xdata.size();
        while(N < n) N *= 2;

        filter();
        double i;
        i = jma_sis(0, n);
        System.out.println("*** instrumental seismic intensity(JMA): "+i);
        // Odd lengths are rounded up so the len/2 step is exact; with len=1024, windows start at
        // 0, 512, 1024, ... each overlapping the previous by half, while the window ends before n.
        if( (len&1) != 0 ) len++;
        if(len>0) {
            double mi = 0;
            int ma = 0;
            for(int j=0; j+len<n; j+=len/2) {
                i = jma_sis(j, len);
                // Strict comparison keeps the earliest window of equal highest intensity.
                if(mi<i) {
                    mi=i; ma=j;
                }
                System.out.printf("%d: %g\n", j, i);
            }
            System.out.printf("max STI at %d: %g\n", ma, mi);
        }
    }


}
