package belvera.android.library;

/**
 * A job that delivers reports: its name, job id, the app's {@code JobService} and its delays.
 */
public class DeliveryRecord {

    /** The extra that carries the record's name to the job. */
    public static final String EXTRA_NAME = "belvera.record_name";

    /**
     * The name and job id may change after creation; all other fields are fixed.
     */
    private final long lastRunTime;
    /**
     * AlertRecordStore stores this by class name, so the class must stay loadable under that name.
     */
    private final Class component;
    private final long delay;
    private final long maxDelay;
    /**
     * AlertRecordStore does not persist this, so every loaded record starts with an empty
     * schedule.
     */
    private final ObjectBundle schedule = new ObjectBundle();
    private String name;
    private int jobId;

    /**
     * Makes a new record with job id 0 and a last run time of now.
     */
    public DeliveryRecord(final String name, final Class component, final long delay, final long maxDelay) {
        this(name, 0, System.currentTimeMillis(), component, delay, maxDelay);
    }

    DeliveryRecord(
        final String name, final int jobId, final long lastRunTime, final Class component,
        final long delay, final long maxDelay) {
        this.name = name;
        this.jobId = jobId;
        this.lastRunTime = lastRunTime;
        this.component = component;
        this.delay = delay;
        this.maxDelay = maxDelay;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getJobId() {
        return jobId;
    }

    public void setJobId(final int jobId) {
        this.jobId = jobId;
    }

    public long getLastRunTime() {
        return lastRunTime;
    }

    public Class getComponent() {
        return component;
    }

    public long getDelay() {
        return delay;
    }

    public long getMaxDelay() {
        return maxDelay;
    }

    /** Whether the job must run by a maximum delay. */
    public boolean isWindowed() {
        // 0 or less means no maximum delay; isDelayed treats delay the same way.
        return maxDelay > 0;
    }

    /** Whether the job waits a delay before it runs. */
    public boolean isDelayed() {
        return delay > 0;
    }

    public ObjectBundle getSchedule() {
        return schedule;
    }
}
