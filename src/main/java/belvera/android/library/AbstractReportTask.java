package belvera.android.library;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Offers a simple structure for all present and future tasks.
 */
public abstract class AbstractReportTask {
    
    public final WeakReference<Context> contextRef;
    public final DeliveryRecord deliveryRecord;
    
    public AbstractReportTask(final Context context, final DeliveryRecord record) {
        contextRef = new WeakReference<>(context);
        this.deliveryRecord = record;
    }
    
    /**
     * Algorithm for deciding when a task should run.
     */
    public abstract boolean isReady();
    
    public Context getContext() {
        return contextRef.get();
    }
    
    public String getRecordName() {
        return deliveryRecord.getName();
    }
    
    public ObjectBundle getSchedule() {
        return deliveryRecord.getSchedule();
    }
    
    /**
     * Defines if the task should be executed at this exact point in time.
     */
    public boolean canRun() {
        return isReady();
    }
}
