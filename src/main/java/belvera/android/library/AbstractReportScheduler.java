/*
 * Stores delivery records in the alert record store and turns each one into a job request that a
 * concrete subclass carries out as an immediate, delayed or windowed job. scheduleRecord uses a
 * short hash as the store key and dispatches a record only when that hash is new, when a day has
 * passed since the stored record last ran, or when sending is forced. sendNow skips that check and
 * always dispatches under a fresh job id. Job ids come from a SequenceCounter. The context is held
 * weakly and read again on every call that touches the database.
 */
package belvera.android.library;

import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

import java.lang.ref.WeakReference;

/**
 * Offers a generic scheduling algorithm for tasks.
 */
public abstract class AbstractReportScheduler {
    
    /**
     * Held weakly so the scheduler does not keep the context alive; scheduleRecord and sendNow
     * read it each time they need the database.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Supplies new job ids for first-time records in scheduleRecord and for every sendNow call;
     * records that are resent through scheduleRecord keep their previous id instead.
     */
    public final SequenceCounter jobIdCounter;
    
    public AbstractReportScheduler(final Context context) {
        this.contextRef = new WeakReference<>(context);
        jobIdCounter = new SequenceCounter(context);
    }
    
    /**
     * Creates the default scheduler.
     */
    public static AbstractReportScheduler createScheduler(final Context context) {
        // Always returns the JobScheduler-based subclass; no other implementation is chosen here.
        return new JobSchedulerTaskScheduler(context);
    }
    
    /**
     * Copies the values of supported types into a {@link android.os.PersistableBundle}.
     */
    public PersistableBundle toPersistableBundle(final Bundle bundle) {
        // Every key is copied through putValue, which silently drops values of other types; for
        // example {"a": 1, "b": 2.5f} yields a bundle holding only "a".
        final PersistableBundle persistableBundle = new PersistableBundle();
        for (final String key : bundle.keySet()) {
            final Object value = bundle.get(key);
            putValue(key, value, persistableBundle);
        }
        return persistableBundle;
    }
    
    public final void putValue(
        final String key, final Object value, final PersistableBundle persistableBundle) {
        // Checks run in this order: Integer, int[], Long, long[], Double, double[], String,
        // String[], Boolean. A null value fails every instanceof test, so its key is left out, as
        // is any float, char or nested Bundle.
        if (value instanceof Integer) {
            persistableBundle.putInt(key, (Integer) value);
        } else if (value instanceof int[]) {
            persistableBundle.putIntArray(key, (int[]) value);
        } else if (value instanceof Long) {
            persistableBundle.putLong(key, (Long) value);
        } else if (value instanceof long[]) {
            persistableBundle.putLongArray(key, (long[]) value);
        } else if (value instanceof Double) {
            persistableBundle.putDouble(key, (Double) value);
        } else if (value instanceof double[]) {
            persistableBundle.putDoubleArray(key, (double[]) value);
        } else if (value instanceof String) {
            persistableBundle.putString(key, (String) value);
        } else if (value instanceof String[]) {
            persistableBundle.putStringArray(key, (String[]) value);
        } else if (value instanceof Boolean) {
            persistableBundle.putBoolean(key, (Boolean) value);
        }
    }
    
    /**
     * Provides the ability to verify if the scheduler can handle tasks of a specific type.
     */
    public boolean isEnabled(final int jobType) {
        return isJobSupported(jobType);
    }
    
    public abstract boolean scheduleJob(
        int jobType, Class component, Bundle bundle);
    
    public abstract boolean scheduleJobDelayed(
        int jobType, Class component, Bundle bundle, long millis);
    
    public abstract boolean scheduleJobWindow(
        int jobType, Class component, Bundle bundle, long flex, long millis);
    
    /**
     * Looks up whether the record's job id, passed as the job type, is supported by the concrete
     * scheduler.
     */
    public boolean canSchedule(final DeliveryRecord deliveryRecord) {
        return isTypeEnabled(deliveryRecord);
    }
    
    /**
     * Stores the given delivery record and dispatches it, unless a record with the same key
     * ran within the last day and sending isn't forced.
     *
     * @return the result of dispatching, or false if the record was skipped.
     */
    public boolean scheduleRecord(
        final String shortInfoHash, final DeliveryRecord deliveryRecord, final boolean forceSend) {
        // Stays false when an existing record is skipped, so callers can tell "not sent" apart
        // from a dispatch result.
        boolean dispatched = false;
        final AlertRecordStore deliveryMarker = BelveRaDatabase.getInstance(contextRef.get()).getAlertRecordStore();
        final DeliveryRecord previousRecord = deliveryMarker.find(shortInfoHash);
        if (previousRecord == null) {
            // First sighting of this hash: it gets a new job id, is inserted under the hash, and
            // is dispatched right away.
            deliveryRecord.setJobId(jobIdCounter.nextId());
            deliveryMarker.insert(shortInfoHash, deliveryRecord);
            dispatched = dispatchRecord(deliveryRecord);
        } else {
            // at least a full day in milliseconds since the previous record's last run
            final boolean exceedsThreshold = Math.abs(
                previousRecord.getLastRunTime() - System.currentTimeMillis()) > 86399999L;
            // Resend when forced, or when the gap is greater than 86,399,999 ms in either
            // direction, since Math.abs makes a future last-run time count too. For example, a
            // last run 25 h ago gives 90,000,000 ms and resends, while 23 h gives 82,800,000 ms
            // and the method returns false without dispatching.
            if (forceSend || exceedsThreshold) {
                // Carrying over the stored name and job id makes the update hit the same stored
                // entry and reschedules under the same job id.
                deliveryRecord.setName(previousRecord.getName());
                deliveryRecord.setJobId(previousRecord.getJobId());
                deliveryMarker.update(deliveryRecord);
                canSchedule(previousRecord);
                dispatched = dispatchRecord(deliveryRecord);
            }
        }
        return dispatched;
    }
    
    public abstract boolean isJobSupported(int jobType);
    
    public final boolean isTypeEnabled(final DeliveryRecord deliveryRecord) {
        return isEnabled(deliveryRecord.getJobId());
    }
    
    /*
     * Specifies which strategy should be used for scheduling the specific delivery record.
     */
    public boolean dispatchRecord(final DeliveryRecord deliveryRecord) {
        final Bundle bundle = new Bundle();
        // Only the record name goes into the job extras; delay, window and component are passed as
        // separate scheduling arguments.
        bundle.putString(DeliveryRecord.EXTRA_NAME, deliveryRecord.getName());
        // The windowed check comes first, so a record that is both windowed and delayed is
        // scheduled as a window, with getDelay as the flex and getMaxDelay as the deadline
        // argument.
        if (deliveryRecord.isWindowed()) {
            return scheduleJobWindow(
                deliveryRecord.getJobId(), deliveryRecord.getComponent(),
                bundle,
                deliveryRecord.getDelay(),
                deliveryRecord.getMaxDelay());
        } else if (deliveryRecord.isDelayed()) {
            return scheduleJobDelayed(
                deliveryRecord.getJobId(), deliveryRecord.getComponent(),
                bundle,
                deliveryRecord.getDelay());
        } else {
            // With neither a window nor a delay, the job is requested for immediate scheduling.
            return scheduleJob(
                deliveryRecord.getJobId(),
                deliveryRecord.getComponent(),
                bundle);
        }
    }
    
    /**
     * Unlike scheduleRecord, this always takes a new job id and updates the existing stored entry
     * rather than inserting one. Any Throwable from the context, database or subclass turns into
     * false.
     */
    public boolean sendNow(final DeliveryRecord deliveryRecord) {
        try {
            final Context context = contextRef.get();
            deliveryRecord.setJobId(jobIdCounter.nextId());
            BelveRaDatabase.getInstance(context).getAlertRecordStore().update(deliveryRecord);
            return dispatchRecord(deliveryRecord);
        } catch (final Throwable ignored) {
            return false;
        }
    }
}
