/*
 * Unit tests for CrashReport.CrashReportBuilder that need no Android runtime. One test builds a
 * report from a Throwable with a 200-frame stack trace, seven nested causes and seven suppressed
 * exceptions. It checks that the stored trace is the first 5000 characters of the printStackTrace
 * output and that the hash is SHA-256 over the whole trace. It also checks that causes and
 * suppressed keep five messages each. The other test checks that reports built from setters alone
 * serialize and compare.
 */
package belvera.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

public class CrashReportTest {

    @Test
    public void fromThrowableCutsTraceHashesWholeTraceAndKeepsFiveCausesAndSuppressed() throws Exception {
        Throwable cause = null;
        // Built from the inside out, starting at c7, so the chain below the top error reads c1, c2
        // and on to c7 in that order.
        for (int i = 7; i >= 1; i--) {
            cause = new RuntimeException("c" + i, cause);
        }
        final RuntimeException error = new RuntimeException("top", cause);
        // 200 frames make the printed trace long enough to pass the 5000-character cut checked
        // below.
        final StackTraceElement[] frames = new StackTraceElement[200];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new StackTraceElement("app.Screen", "draw" + i, "Screen.java", i);
        }
        error.setStackTrace(frames);
        for (int i = 1; i <= 7; i++) {
            error.addSuppressed(new RuntimeException("s" + i));
        }
        final StringWriter full = new StringWriter();
        error.printStackTrace(new PrintWriter(full, true));
        final String fullTrace = full.toString();
        assertTrue(fullTrace.length() > 5000);

        final CrashReport report = new CrashReport.CrashReportBuilder("app", "App", 1L).fromThrowable(error).build();

        assertEquals(fullTrace.substring(0, 5000), report.getStackTrace());
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(fullTrace.getBytes(StandardCharsets.UTF_8));
        // %064x pads the unsigned digest to 64 lowercase hex digits, so leading zero bytes still
        // show as zeros.
        assertEquals(String.format("%064x", new BigInteger(1, digest)), report.getStackTraceHash());
        assertEquals(Arrays.asList("c1", "c2", "c3", "c4", "c5"), report.getCauses());
        assertEquals(Arrays.asList("s1", "s2", "s3", "s4", "s5"), report.getSuppressed());
        assertEquals("top", report.getMessage());
        assertEquals(RuntimeException.class.getName(), report.getExceptionClass());
    }

    @Test
    public void reportBuiltWithSettersOnlySerializesAndCompares() throws Exception {
        final CrashReport bare = new CrashReport.CrashReportBuilder("app", "App", 1L).setMessage("m").build();
        final CrashReport hashed = new CrashReport.CrashReportBuilder("app", "App", 1L).setStackTraceHash("h").build();

        assertNotNull(bare.toJson());
        // bare sets only the message and hashed sets only the hash, so the two differ in just
        // those fields.
        assertNotEquals(hashed, bare);
    }
}
