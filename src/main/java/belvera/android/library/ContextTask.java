package belvera.android.library;

import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;

/**
 * Collects the report of a crash, marking it when crashes come too often.
 */
public abstract class ContextTask {

    /**
     * The context is held weakly so the task keeps no activity alive; collect needs it to still be
     * set.
     */
    public final WeakReference<Context> contextRef;

    public ContextTask(final Context context) {
        contextRef = new WeakReference<>(context);
    }

    /** Whether this crash is still within the allowed crash rate. */
    public abstract boolean isUnderLimit();

    /**
     * Builds the report of the error on the thread. The version name stays null when the package
     * lookup fails.
     */
    public CrashReport collect(final Throwable error, final Thread thread) {
        final Context context = contextRef.get();
        final PackageManager packageManager = context.getPackageManager();
        final String packageName = context.getPackageName();
        final String appLabel = String.valueOf(packageManager.getApplicationLabel(context.getApplicationInfo()));
        String versionName = null;
        try {
            versionName = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        final CrashReport.CrashReportBuilder builder =
            new CrashReport.CrashReportBuilder(packageName, appLabel, thread.getId())
                .fromThrowable(error)
                .setBuildVersion(versionName);
        if (!isUnderLimit()) {
            // too many crashes in a short time: keep this one out of the log and of forwarding
            builder.setAppCrash(true);
        }
        return builder.build();
    }
}
