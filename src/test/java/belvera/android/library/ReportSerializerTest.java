/*
 * Round-trips CrashReport objects through ReportSerializer under Robolectric, using a fresh AES
 * key per test. A saved report must load back equal, field by field. The StoredReport read
 * straight from BelveRaDatabase must not hold the message, stack trace or first cause in plain
 * text. Reports saved under one key are listed in save order, while a serializer with a different
 * key lists none and fails with BadPaddingException on a direct load. A report with unset fields
 * loads back with nulls and an empty cause list.
 */
package belvera.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportSerializerTest {

    private Application app;
    private SecretKey key;
    private ReportSerializer serializer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        key = KeyGenerator.getInstance("AES").generateKey();
        serializer = new ReportSerializer(app, key);
    }

    private static CrashReport report(final String message) {
        final RuntimeException error = new RuntimeException(message, new IllegalArgumentException(message + " cause"));
        error.addSuppressed(new IllegalStateException(message + " suppressed"));
        // 7 is the thread id and 1234 the timestamp, as the load test checks.
        return new CrashReport.CrashReportBuilder("com.example", "Example", 7L, 1234L)
            .fromThrowable(error).setBuildVersion("1.2").build();
    }

    @Test
    public void savedReportLoadsBackEqualAndIsStoredEncrypted() throws Exception {
        final CrashReport report = report("disk full");
        serializer.saveReport(report);

        assertTrue(serializer.hasReport(report.getSessionId()));
        final CrashReport loaded = serializer.loadReport(report.getSessionId());
        assertEquals(report, loaded);
        assertEquals("disk full", loaded.getMessage());
        assertEquals(report.getStackTrace(), loaded.getStackTrace());
        assertEquals(report.getCauses(), loaded.getCauses());
        assertEquals(report.getSuppressed(), loaded.getSuppressed());
        assertEquals("Example", loaded.getAppName());
        assertEquals(7L, loaded.getThreadId());
        assertEquals(1234L, loaded.getTimestamp());
        assertEquals("1.2", loaded.getBuildVersion());

        // Reads the stored row directly, without the serializer's decryption, to see what is
        // actually kept.
        final StoredReport stored = BelveRaDatabase.getInstance(app).getReportStorage().find(report.getSessionId());
        assertNotEquals("disk full", stored.getMessage());
        assertFalse(stored.getStackTrace().contains("disk full"));
        assertNotEquals("disk full cause", stored.getCauses().get(0));
    }

    @Test
    public void loadAllReportsNeedsTheSameKey() throws Exception {
        serializer.saveReport(report("first"));
        serializer.saveReport(report("second"));

        // A raw List, so each element is cast to CrashReport below.
        final List all = serializer.loadAllReports();
        assertEquals(2, all.size());
        assertEquals("first", ((CrashReport) all.get(0)).getMessage());
        assertEquals("second", ((CrashReport) all.get(1)).getMessage());

        final ReportSerializer other = new ReportSerializer(app, KeyGenerator.getInstance("AES").generateKey());
        // Rows it cannot decrypt are left out of the list rather than failing the call, unlike
        // loadReport below.
        assertTrue(other.loadAllReports().isEmpty());
        try {
            other.loadReport(((CrashReport) all.get(0)).getSessionId());
            fail("decrypted with another key");
        } catch (final javax.crypto.BadPaddingException expected) {
        }
    }

    @Test
    public void reportWithUnsetFieldsLoadsBack() throws Exception {
        // This three-argument builder form gives no explicit timestamp, unlike report() above.
        final CrashReport bare = new CrashReport.CrashReportBuilder("com.example", "Example", 7L).build();
        serializer.saveReport(bare);

        final CrashReport loaded = serializer.loadReport(bare.getSessionId());
        assertNull(loaded.getMessage());
        assertNull(loaded.getStackTrace());
        // Causes come back as an empty list, not null, even though none were set.
        assertTrue(loaded.getCauses().isEmpty());
    }

    @Test
    public void unknownSessionIsAbsent() throws Exception {
        assertFalse(serializer.hasReport("missing"));
        assertNull(serializer.loadReport("missing"));
    }
}
