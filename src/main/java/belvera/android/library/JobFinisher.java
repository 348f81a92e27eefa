/*
 * Tells a JobService its job is done, holding the service weakly so this callback does not keep it
 * alive.
 */
package belvera.android.library;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.lang.ref.WeakReference;

public class JobFinisher implements ActionCallback {
    private final WeakReference<JobService> serviceRef;
    private final JobParameters jobParams;

    public JobFinisher(JobService service, JobParameters jobParams) {
        this.serviceRef = new WeakReference<>(service);
        this.jobParams = jobParams;
    }

    /**
     * Finishes without rescheduling; if the service is gone, the failure is swallowed.
     */
    @Override
    public void execute() {
        try {
            this.serviceRef.get().jobFinished(this.jobParams, false);
        } catch (Throwable th){
         /* ignore */
        }
    }
}
