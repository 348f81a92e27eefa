package belvera.android.library;

import android.content.Context;

/**
 * Collects the full report of a fatal crash, whatever the crash rate.
 */
public class FullReportCollector extends ContextTask {

    public FullReportCollector(final Context context) {
        super(context);
    }

    @Override
    public boolean isUnderLimit() {
        // Never marks the report as over the crash rate.
        return true;
    }
}
