/*
 * Runs the JMASIS program in a separate JVM on CSV and binary dat records built here from known
 * signals, and checks its printed output. A circular signal with a whole number of periods has an
 * intensity that can be predicted from the filter gain. The same samples, written as little- and
 * big-endian dat files, must print the same intensity line. Other tests check the STI window
 * listing on a burst, the usage text, and the messages for bad or missing input.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as a user does, in a child JVM, on records made here from known signals.
 */
public class JMASISTest {
    @TempDir
    Path dir;

    /**
     * The record length is 1024 samples, and circle() treats each sample step as 1/100 s.
     */
    static final int n = 1024;
    static final double A = 50.0;
    // 20 whole periods in 1024 samples at 100 Hz, so the record is periodic in the transform.
    static final double f = 100.0 * 20 / n;

    /** JMA filter gain at frequency f: period, high-cut and low-cut terms. */
    static double jmaGain(double f) {
        double y = f / 10.0;
        // y scales the frequency by 1/10, so at f = 2000/1024 ≈ 1.953 Hz the high-cut polynomial
        // is only slightly above 1.
        double hc = 1 + 0.694*Math.pow(y,2) + 0.241*Math.pow(y,4) + 0.0557*Math.pow(y,6)
                + 0.009664*Math.pow(y,8) + 0.00134*Math.pow(y,10) + 0.000155*Math.pow(y,12);
        // The low-cut factor tends to 0 as f falls to 0 and is nearly 1 here, since (1.953/0.5)^3
        // ≈ 59.6.
        return Math.sqrt(1/f) / Math.sqrt(hc) * Math.sqrt(1 - Math.exp(-Math.pow(f/0.5, 3)));
    }

    /** Circular motion of amplitude A at f in x and y, rounded to float as a dat file holds it. */
    static float[][] circle() {
        float[][] s = new float[n][3];
        for(int k=0; k<n; k++) {
            // The phase treats k as a sample index at 100 samples per second, and z stays 0 from
            // array initialisation.
            s[k][0] = (float)(A * Math.cos(2*Math.PI*f*k/100));
            s[k][1] = (float)(A * Math.sin(2*Math.PI*f*k/100));
        }
        return s;
    }

    /**
     * Uses the test's own java executable and class path, and merges stderr into stdout. The
     * output is read to its end before waitFor, so the child cannot block on a full pipe.
     */
    String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "JMASIS"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    Path write(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text);
    }

    Path dat(String name, String order, float[][] s) throws IOException {
        // The header is padded to 63 characters plus a newline, so the samples begin at byte 64.
        // Each sample then takes 12 bytes, and any order other than BE is written little-endian.
        String head = String.format("%-63s\n", "SISlog,64,V1.0,float," + order + ",1,4,x,y,z,end");
        ByteBuffer bb = ByteBuffer.allocate(64 + s.length*12)
                .order("BE".equals(order) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        bb.put(head.getBytes());
        for(float[] v : s) for(float c : v) bb.putFloat(4 * c);
        return Files.write(dir.resolve(name), bb.array());
    }

    static String intensity(String out) {
        // orElseThrow fails the test if the program printed no intensity line.
        return out.lines().filter(l -> l.startsWith("*** instrumental")).findFirst().orElseThrow();
    }

    @Test
    void csvRecordGivesJmaIntensity() throws Exception {
        StringBuilder sb = new StringBuilder("time,x,y,z\n# circular motion\n");
        float[][] s = circle();
        // Widening each float to double is exact, so the CSV holds the same rounded values as the
        // dat files.
        for(int k=0; k<n; k++)
            sb.append(k/100.0).append(',').append((double)s[k][0]).append(',')
              .append((double)s[k][1]).append(",0\n");
        String out = run(write("rec.csv", sb.toString()).toString());

        assertTrue(out.startsWith("time,x,y,z\n# circular motion\n"), out);
        assertTrue(out.contains(": 1024 samples."), out);
        assertFalse(out.contains("max STI"), out);
        // The circle's x-y vector has length A at every sample, so a filter of gain jmaGain(f)
        // gives one steady amplitude to predict from.
        double expected = 2 * Math.log10(A * jmaGain(f)) + 0.94;
        // The greedy regex drops everything up to the last ": ", leaving only the number.
        double got = Double.parseDouble(intensity(out).replaceAll(".*: ", ""));
        assertEquals(expected, got, 1e-5);

        // The same samples stored x4 as floats with gain 1/4, in both byte orders.
        for(String order : new String[] {"LE", "BE"}) {
            String d = run(dat("rec_" + order + ".dat", order, s).toString());
            assertTrue(d.contains(": 1024 samples."), d);
            // The dat runs must match the CSV line exactly, not just within a tolerance.
            assertEquals(intensity(out), intensity(d));
        }
    }

    @Test
    void stiFindsTheBurst() throws Exception {
        // A quiet record of 3000 samples with a 0.4 s burst centred on sample 1536.
        StringBuilder sb = new StringBuilder("x,y,z\n");
        for(int k=0; k<3000; k++) {
            // a is 100 only for k from 1516 to 1555, which is 40 samples or 0.4 s. The 5 Hz circle
            // keeps the burst amplitude constant.
            double a = (1516 <= k && k < 1556) ? 100 : 0, w = 2*Math.PI*5*k/100;
            sb.append(a*Math.cos(w)).append(',').append(a*Math.sin(w)).append(",0\n");
        }
        String rec = write("burst.csv", sb.toString()).toString();

        // An odd length is rounded up to 512, so the windows step by 256.
        String out = run("-sti", "511", rec);
        assertTrue(out.contains("*** instrumental"), out);
        // The last start is 2304 because its window ends at 2816, within 3000, while 2560 would
        // end at 3072. Only the window from 1280 to 1791 holds the whole burst.
        assertEquals(List.of("0", "256", "512", "768", "1024", "1280", "1536", "1792", "2048", "2304"),
                starts(out));
        assertTrue(out.contains("max STI at 1280: "), out);

        out = run("-sti", rec);
        // This fits 1024-sample windows stepping by 512. 1536 ends at 2560, and the window from
        // 1024 to 2047 alone holds the whole burst.
        assertEquals(List.of("0", "512", "1024", "1536"), starts(out));
        assertTrue(out.contains("max STI at 1024: "), out);
    }

    static List<String> starts(String out) {
        // Keeps the per-window lines, which start with digits and ": ", and returns their start
        // indices in printed order.
        return out.lines().filter(l -> l.matches("[0-9]+: .*")).map(l -> l.split(":")[0]).toList();
    }

    @Test
    void noArgumentsPrintsUsage() throws Exception {
        assertTrue(run().startsWith("usage:  java -jar jmasis.jar [option] filename"));
    }

    @Test
    void badInputsAreReported() throws Exception {
        // A two-column CSV row, a dat header with too few fields, a different version field and a
        // nonexistent path must each report an error.
        assertTrue(run(write("two.csv", "x,y\n1.0,2.0\n").toString())
                .contains("token count mismatch."));
        assertTrue(run(write("short.dat", "SISlog,64,V1.0,float,LE,1,1\n").toString())
                .contains("token count mismatch."));
        assertTrue(run(write("v2.dat", "SISlog,64,V2.0,float,LE,1,1,x,y,z,end\n").toString())
                .contains("format version mismatch."));
        assertTrue(run(dir.resolve("missing.csv").toString()).contains("error in 1"));
    }
}
