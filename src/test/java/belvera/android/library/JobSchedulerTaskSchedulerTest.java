/*
 * Checks the scheduler from AbstractReportScheduler.createScheduler against Robolectric's
 * JobScheduler. It covers one-per-key scheduling with a force flag, delays mapped to job latency
 * and deadline, sendNow, Bundle to PersistableBundle conversion, and JobFinisher finishing a job.
 * Pending jobs are found by the job id that each DeliveryRecord holds after scheduling. Their
 * extras are read back to see which record's name was used.
 */
package belvera.android.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.os.Bundle;
import android.os.PersistableBundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobSchedulerTaskSchedulerTest {

    /** The app's job service that delivers reports. */
    public static class DeliveryService extends JobService {
        @Override
        public boolean onStartJob(final JobParameters params) {
            return false;
        }

        @Override
        public boolean onStopJob(final JobParameters params) {
            return false;
        }
    }

    private Application app;
    private JobScheduler jobScheduler;
    private AbstractReportScheduler scheduler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's scheduler keeps pending jobs in memory, so the tests can read them back
        // with getPendingJob.
        jobScheduler = (JobScheduler) app.getSystemService(JobScheduler.class);
        scheduler = AbstractReportScheduler.createScheduler(app);
    }

    private JobInfo job(final int jobId) {
        // Gives null when no job with that id is pending, so a getter chained on the result then
        // throws.
        return jobScheduler.getPendingJob(jobId);
    }

    @Test
    public void scheduleRecordRunsOnceADayPerKeyUnlessForced() {
        final DeliveryRecord first = new DeliveryRecord("upload", DeliveryService.class, 0, 0);
        // false as the third argument means not forced; the first call for a key schedules the job
        // and returns true.
        assertTrue(scheduler.scheduleRecord("key", first, false));
        final JobInfo job = job(first.getJobId());
        assertEquals(DeliveryService.class.getName(), job.getService().getClassName());
        assertEquals("upload", job.getExtras().getString(DeliveryRecord.EXTRA_NAME));
        assertEquals(1, jobScheduler.getAllPendingJobs().size());

        final DeliveryRecord again = new DeliveryRecord("other", DeliveryService.class, 0, 0);
        // The same key without force is refused even though the record differs, and the pending
        // count stays at 1.
        assertFalse(scheduler.scheduleRecord("key", again, false));
        assertEquals(1, jobScheduler.getAllPendingJobs().size());

        // Clears the pending job so the forced call below has to schedule one again.
        jobScheduler.cancelAll();
        assertTrue(scheduler.scheduleRecord("key", again, true));
        // After the forced call, the passed record carries the first record's name and job id, so
        // the job's extras still say upload.
        assertEquals("upload", again.getName());
        assertEquals(first.getJobId(), again.getJobId());
        assertEquals("upload", job(first.getJobId()).getExtras().getString(DeliveryRecord.EXTRA_NAME));
    }

    @Test
    public void delaysBecomeLatencyAndDeadline() {
        // The last two arguments are a delay and a window in milliseconds; a window of 0 gives no
        // deadline.
        final DeliveryRecord delayed = new DeliveryRecord("delayed", DeliveryService.class, 5_000, 0);
        final DeliveryRecord windowed = new DeliveryRecord("windowed", DeliveryService.class, 5_000, 60_000);
        assertTrue(scheduler.scheduleRecord("a", delayed, false));
        assertTrue(scheduler.scheduleRecord("b", windowed, false));

        assertEquals(5_000, job(delayed.getJobId()).getMinLatencyMillis());
        // With a window of 0, the job gets no late constraint at all.
        assertFalse(job(delayed.getJobId()).hasLateConstraint());
        assertEquals(5_000, job(windowed.getJobId()).getMinLatencyMillis());
        // The 60000 ms window becomes the deadline as it is, not added to the 5000 ms delay.
        assertEquals(60_000, job(windowed.getJobId()).getMaxExecutionDelayMillis());
    }

    @Test
    public void sendNowSchedulesUnderNewJobId() {
        final DeliveryRecord record = new DeliveryRecord("upload", DeliveryService.class, 0, 0);
        scheduler.scheduleRecord("key", record, false);
        final int firstId = record.getJobId();

        assertTrue(scheduler.sendNow(record));
        // sendNow gives the record a fresh job id and schedules the job under it.
        assertNotEquals(firstId, record.getJobId());
        assertEquals("upload", job(record.getJobId()).getExtras().getString(DeliveryRecord.EXTRA_NAME));
    }

    @Test
    public void toPersistableBundleKeepsSupportedTypesOnly() {
        final Bundle bundle = new Bundle();
        bundle.putInt("int", 1);
        bundle.putIntArray("ints", new int[] {1, 2});
        bundle.putLong("long", 2L);
        bundle.putLongArray("longs", new long[] {3L});
        bundle.putDouble("double", 1.5);
        bundle.putDoubleArray("doubles", new double[] {2.5});
        bundle.putString("string", "s");
        bundle.putStringArray("strings", new String[] {"a", "b"});
        bundle.putBoolean("boolean", true);
        bundle.putFloat("float", 1f);
        bundle.putBundle("bundle", new Bundle());

        // Eleven entries go in. Ints, longs, doubles, strings and booleans are kept, along with
        // the int, long, double and string arrays, which makes 9. The float and the nested Bundle
        // are dropped.
        final PersistableBundle out = scheduler.toPersistableBundle(bundle);

        assertEquals(9, out.size());
        assertEquals(1, out.getInt("int"));
        assertArrayEquals(new int[] {1, 2}, out.getIntArray("ints"));
        assertEquals(2L, out.getLong("long"));
        assertArrayEquals(new long[] {3L}, out.getLongArray("longs"));
        assertEquals(1.5, out.getDouble("double"), 0);
        assertArrayEquals(new double[] {2.5}, out.getDoubleArray("doubles"), 0);
        assertEquals("s", out.getString("string"));
        assertArrayEquals(new String[] {"a", "b"}, out.getStringArray("strings"));
        assertTrue(out.getBoolean("boolean"));
        assertFalse(out.containsKey("float"));
    }

    @Test
    public void jobFinisherFinishesTheJob() {
        final DeliveryService service = Robolectric.setupService(DeliveryService.class);
        // JobFinisher gets null JobParameters here; Robolectric's service only records that the
        // job was finished.
        new JobFinisher(service, null).execute();
        assertTrue(shadowOf(service).getIsJobFinished());
    }
}
