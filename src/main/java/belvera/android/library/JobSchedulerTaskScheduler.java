/*
 * Turns delivery requests into JobScheduler jobs. Each job uses the job type as its id, targets
 * the given service class and carries the bundle, converted by toPersistableBundle. The three
 * schedule methods differ only in timing: as soon as possible, after a minimum latency, or within
 * a window. Each one returns whether the system accepted the job.
 */
package belvera.android.library;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

/**
 * Schedules the delivery jobs through {@link JobScheduler}.
 */
public class JobSchedulerTaskScheduler extends AbstractReportScheduler {

    public JobSchedulerTaskScheduler(final Context context) {
        super(context);
    }

    @Override
    public boolean scheduleJob(final int jobType, final Class component, final Bundle bundle) {
        // A zero deadline asks the system to run the job as soon as it can.
        return schedule(newJob(jobType, component, bundle).setOverrideDeadline(0));
    }

    @Override
    public boolean scheduleJobDelayed(
        final int jobType, final Class component, final Bundle bundle, final long millis) {
        return schedule(newJob(jobType, component, bundle).setMinimumLatency(millis));
    }

    @Override
    public boolean scheduleJobWindow(
        final int jobType, final Class component, final Bundle bundle, final long flex, final long millis) {
        // flex is the earliest start and millis is the deadline. For example, flex 60000 and
        // millis 300000 let the job run between one and five minutes from now.
        return schedule(newJob(jobType, component, bundle).setMinimumLatency(flex).setOverrideDeadline(millis));
    }

    @Override
    public boolean isJobSupported(final int jobType) {
        // Returns true whenever the JobScheduler service exists, whatever the job type.
        return jobScheduler() != null;
    }

    private JobInfo.Builder newJob(final int jobType, final Class component, final Bundle bundle) {
        final Context context = contextRef.get();
        // The job id is the job type, so scheduling the same type again replaces the pending job
        // with that id.
        return new JobInfo.Builder(jobType, new ComponentName(context, component))
            .setExtras(toPersistableBundle(bundle));
    }

    private boolean schedule(final JobInfo.Builder job) {
        return jobScheduler().schedule(job.build()) == JobScheduler.RESULT_SUCCESS;
    }

    private JobScheduler jobScheduler() {
        return (JobScheduler) contextRef.get().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
