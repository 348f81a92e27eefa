/*
 * Rate-limits calls to isUnderLimit with a counter and two timestamps kept in CrashCounterStore.
 */
package belvera.android.library;

import android.content.Context;

public class CrashFrequencyCheck extends ContextTask {

    public CrashFrequencyCheck(Context context) {
        super(context);
    }

    /**
     * A call passes outright and starts a new session with count 0 unless both the previous call
     * and the session start lie within 60 s of now. Inside a session the count read before
     * incrementing must be below 9, so the reset call plus nine more pass and the eleventh fails.
     */
    @Override
    public boolean isUnderLimit() {
        Context context = contextRef.get();
        long now = System.currentTimeMillis();
        CrashCounterStore store = new CrashCounterStore(context);
        int crashCount = store.getCrashCount();
        long last = store.getLastUpdateTime();
        long started = store.getSessionStartTime();
        store.putCrashCount(crashCount + 1, false);
        store.putLastUpdateTime(System.currentTimeMillis(), true);

        if (now - last <= 60000L && now - started <= 60000L) {
            return crashCount < 9;
        }
        else {
            store.putCrashCount(0, false);
            store.putSessionStartTime(now, true);
            return true;
        }
    }
}
