package belvera.android.library;

import android.content.Context;

public class CrashFrequencyCheck extends ContextTask {

    public CrashFrequencyCheck(Context context) {
        super(context);
    }

    @Override
    public boolean isUnderLimit() {
        Context context = contextRef.get();
        long now = System.currentTimeMillis();
        CrashCounterStore store = new CrashCounterStore(context);
        int codeVersion = store.getVersionCode();
        long last = store.getLastUpdateTime();
        long started = store.getSessionStartTime();
        store.putVersionCode(codeVersion + 1, false);
        store.putLastUpdateTime(System.currentTimeMillis(), true);

        if (now - last <= 60000L && now - started <= 60000L) {
            return codeVersion < 9;
        }
        else {
            store.putVersionCode(0, false);
            store.putSessionStartTime(now, true);
            return true;
        }
    }
}
