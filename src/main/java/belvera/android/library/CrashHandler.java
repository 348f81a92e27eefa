/*
 * Handles uncaught exceptions by first classifying the crash: whether it came from the app's main
 * process, whether it ran on the main thread, and whether a Service or Activity class appears on
 * the stack. From that it builds a CrashReport through FullReportCollector or CrashFrequencyCheck
 * and logs it. For main-thread crashes in the main process or traced to an activity, it may
 * forward the error to the previous handler on a background thread, show the crash activity or
 * finish the app's tasks, then exits. All other cases go through reportCrash. Failures inside the
 * handler are swallowed so it never throws itself.
 */
package belvera.android.library;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    
    /**
     * Holds the application context weakly; if it has been collected, uncaughtException only
     * forwards to the previous handler.
     */
    public final WeakReference<Context> contextRef;
    /**
     * The handler that was installed before this one (captured by the one-argument constructor);
     * used only through delegateToDefault.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;
    
    public CrashHandler(final Context context) {
        this(context, Thread.getDefaultUncaughtExceptionHandler());
    }
    
    public CrashHandler(final Context context, final Thread.UncaughtExceptionHandler defaultHandler) {
        // The application context is stored rather than the caller's context, so an Activity
        // passed in is not retained.
        contextRef = new WeakReference<>(context.getApplicationContext());
        this.defaultHandler = defaultHandler;
    }
    
    /**
     * Walks the throwable and its causes, loading each frame's class and climbing through
     * enclosing classes, so an inner or anonymous class inside an Activity counts as that
     * Activity. It returns the first match in frame order, or null if none is found. Frames whose
     * class cannot be loaded are skipped.
     */
    public final Class findThrowingClass(final Throwable error, final Class componentType) {
        int depth = 0;
        Throwable cursor = error;
        while (cursor != null) {
            // Examines at most 15 throwables in the cause chain, which also bounds the loop if a
            // cause chain is cyclic.
            if (depth++ >= 15) {
                break;
            }
            final StackTraceElement[] frames = cursor.getStackTrace();
            for (final StackTraceElement frame : frames) {
                try {
                    Class owner = Class.forName(frame.getClassName());
                    while (owner != null) {
                        if (componentType.isAssignableFrom(owner)) {
                            return owner;
                        }
                        owner = owner.getEnclosingClass();
                    }
                } catch (final Throwable ignored) {
                }
            }
            cursor = cursor.getCause();
        }
        return null;
    }
    
    public final void startCrashActivity(final Context context, final String trace) {
        // Settings are collected best effort: if BelveRa lookup or a getter throws, the activity
        // still starts with whatever keys were already put.
        final Bundle hints = new Bundle();
        try {
            final BelveRa guard = BelveRa.getInstance(context);
            hints.putInt(BelveRaActivity.KEY_ICON, guard.getIcon());
            hints.putInt(BelveRaActivity.KEY_BACKGROUND_COLOR, guard.getBackgroundColor());
            hints.putString(BelveRaActivity.KEY_TITLE, guard.getTitle());
            hints.putInt(BelveRaActivity.KEY_TITLE_COLOR, guard.getTitleColor());
            hints.putString(BelveRaActivity.KEY_MESSAGE, guard.getMessage());
            hints.putInt(BelveRaActivity.KEY_MESSAGE_COLOR, guard.getMessageColor());
            hints.putString(BelveRaActivity.KEY_STACK_TRACE, trace);
        } catch (final Throwable ignored) {
        }
        final Intent intent = new Intent(context, BelveRaActivity.class);
        intent.putExtra(BelveRaActivity.EXTRA_SETTINGS, hints);
        // NEW_TASK is required because the context here is the application context, not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    public final void handleUncaught(
        final Context context, final Thread thread, final Throwable error) {
        final boolean primaryProcess = isMainProcess(context);
        final boolean mainThread = isMainThread(thread);
        final Class serviceCulprit = findThrowingClass(error, Service.class);
        final boolean serviceCrash = serviceCulprit != null;
        findThrowingClass(error, BroadcastReceiver.class);
        findThrowingClass(error, ContentProvider.class);
        final Class activityCulprit = findThrowingClass(error, Activity.class);
        final boolean activityCrash = activityCulprit != null;
        // The full collector is used only for main-thread crashes that are in the main process or
        // traced to a service or activity. For example, a crash on a worker thread in the main
        // process falls to CrashFrequencyCheck.
        final CrashReport report = (mainThread && (primaryProcess || serviceCrash || activityCrash)
            ? new FullReportCollector(context)
            : new CrashFrequencyCheck(context)).collect(error, thread);
        // The error is dumped to the log only when the report is not flagged as an app crash.
        logError(error, !report.isAppCrash());
        // Off the main thread nothing is stopped, shown or exited; only reportCrash runs.
        if (mainThread) {
            if (serviceCrash) {
                try {
                    // stop the service that crashed
                    final Intent intent = new Intent(context, serviceCulprit);
                    // The service is stopped by its class, so the stop targets that component
                    // whatever instance threw.
                    context.stopService(intent);
                } catch (final Throwable ignored) {
                }
            }
            // A service crash outside the main process skips this branch and goes straight to
            // reportCrash without exiting.
            if (primaryProcess || activityCrash) {
                final Thread delegation = reportAsync(context, report.isAppCrash(), thread, error);
                if (shouldRestart(context, activityCrash, serviceCrash)) {
                    // The stack trace is shown only for reports not flagged as app crashes; app
                    // crashes pass null.
                    startCrashActivity(context, report.isAppCrash() ? null : report.getStackTrace());
                } else if (activityCrash) {
                    try {
                        finishActivities(context);
                    } catch (final Throwable ignored) {
                    }
                }
                // delegation is null when reportAsync declined, so there is nothing to wait for.
                if (delegation != null) {
                    try {
                        // let the default handler finish before the process ends
                        delegation.join();
                    } catch (final InterruptedException ignored) {
                    }
                }
                try {
                    // terminate the process
                    System.exit(10);
                } catch (final Throwable ignored) {
                }
            } else {
                reportCrash(context, report.isAppCrash(), thread, error);
            }
        } else {
            reportCrash(context, report.isAppCrash(), thread, error);
        }
    }
    
    @Override
    public void uncaughtException(final Thread thread, final Throwable error) {
        // The whole body is guarded so a failure in this handler never propagates out of the
        // uncaught-exception callback.
        try {
            final Context context = contextRef.get();
            if (context == null) {
                delegateToDefault(thread, error);
            } else {
                handleUncaught(context, thread, error);
            }
        } catch (final Throwable ignored) {
        }
    }
    
    public final Thread reportAsync(
        final Context context, final boolean appCrash, final Thread thread, final Throwable error) {
        // Returns null, meaning no forwarding, when the report is an app crash, when the previous
        // handler does not match isExternalHandler, or when reporting is off. Otherwise it
        // forwards on a background thread and returns that thread so handleUncaught can join it
        // before exiting.
        if (appCrash || !isExternalHandler(defaultHandler)) {
            return null;
        }
        if (!BelveRa.getInstance(context).isReportingEnabled()) {
            return null;
        }
        return BackgroundExecutor.execute(() -> delegateUncaught(thread, error));
    }
    
    /**
     * Passes the exception on to the default handler.
     */
    public final void delegateUncaught(final Thread thread, final Throwable error) {
        delegateToDefault(thread, error);
    }
    
    /**
     * Any Throwable from the previous handler, including a NullPointerException when none was set,
     * is absorbed here.
     */
    public final void delegateToDefault(final Thread thread, final Throwable error) {
        try {
            defaultHandler.uncaughtException(thread, error);
        } catch (final Throwable ignored) {
        }
    }
    
    /**
     * Logs at error level with the full throwable only when dump is true; a logging failure is
     * ignored.
     */
    public final void logError(final Throwable error, final boolean dump) {
        if (dump) {
            try {
                Log.e(
                    new String(new byte[]{}),
                    "",
                    error);
            } catch (final Throwable ignored) {
            }
        }
    }
    
    /**
     * Compares the app's declared process name, ignoring case, with the name looked up for the
     * current pid; a null lookup result gives false.
     */
    public final boolean isMainProcess(final Context context) {
        final String appProcess = context.getApplicationInfo().processName;
        final int pid = android.os.Process.myPid();
        return appProcess.equalsIgnoreCase(ProcessInitializer.getProcessName(context, pid));
    }
    
    /**
     * Needs the global restart flag plus the per-kind flag; activity crashes take precedence over
     * service crashes, and any failure means no restart.
     */
    public final boolean shouldRestart(
        final Context context, final boolean activityCrash, final boolean serviceCrash) {
        boolean shouldRestart = false;
        try {
            final BelveRa guard = BelveRa.getInstance(context);
            if (guard.isRestartEnabled()) {
                if (activityCrash) {
                    shouldRestart = guard.isActivityRestartEnabled();
                } else if (serviceCrash) {
                    shouldRestart = guard.isServiceRestartEnabled();
                }
            }
        } catch (final Throwable ignored) {
        }
        return shouldRestart;
    }
    
    public final boolean isExternalHandler(final Thread.UncaughtExceptionHandler handler) {
        return isThirdPartyHandler(handler);
    }
    
    /**
     * Matches a handler by whether its class name contains a fixed marker string;
     * isExternalHandler only forwards here.
     */
    public final boolean isThirdPartyHandler(final Thread.UncaughtExceptionHandler handler) {
        return handler.getClass().getName().contains(new String(new byte[] { }));
    }
    
    /**
     * Uses the same gates as reportAsync but reports synchronously through CrashReporter, and
     * falls back to the previous handler only if that report throws.
     */
    public final void reportCrash(
        final Context context, final boolean appCrash, final Thread thread, final Throwable error) {
        if (appCrash || !isThirdPartyHandler(defaultHandler)) {
            return;
        }
        if (!BelveRa.getInstance(context).isReportingEnabled()) {
            return;
        }
        try {
            new CrashReporter(context).report(error);
        } catch (final Throwable ignored) {
            delegateToDefault(thread, error);
        }
    }
    
    /**
     * An uncaught-exception handler runs on the thread that threw, so its looper is compared with
     * the main looper. If that is inconclusive, the thread name "main", ignoring case, decides.
     */
    public final boolean isMainThread(final Thread thread) {
        try {
            final Looper myLooper = Looper.myLooper();
            final Context ctx = contextRef.get();
            if (myLooper != null && myLooper == ctx.getMainLooper()) {
                return true;
            }
        } catch (final Throwable ignored) {
        }
        return thread.
            getName().
            equalsIgnoreCase("main");
    }
    
    public final void finishActivities(final Context context) {
        finishAppTasks(context);
    }
    
    /**
     * Finishes every task of this app and removes it from recents, which closes all of its
     * activities.
     */
    public final void finishAppTasks(final Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.AppTask task : am.getAppTasks()) {
            task.finishAndRemoveTask();
        }
    }
}
