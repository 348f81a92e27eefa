/*
 * Builds a full report for a throwable on the calling thread and writes its JSON to the log, at
 * warning level under the tag BelveRa.
 */
package belvera.android.library;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;

/**
 * Writes the full report of a crash to the log.
 */
public class CrashReporter {

    private final Context context;

    public CrashReporter(final Context context) {
        this.context = context;
    }

    public void report(final Throwable error) throws JSONException {
        // FullReportCollector's isUnderLimit returns true, so collect does not set the app-crash
        // mark on this report.
        final CrashReport report = new FullReportCollector(context).collect(error, Thread.currentThread());
        Log.w("BelveRa", report.toJson().toString());
    }
}
