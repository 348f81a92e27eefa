package belvera.android.library;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the crash count and its times; a put stages a value, and a put with {@code save} saves
 * all that is staged.
 */
public class CrashCounterStore {

    private static final String CRASH_COUNT = "crash_count";
    private static final String LAST_UPDATE_TIME = "last_update_time";
    private static final String SESSION_START_TIME = "session_start_time";

    private final SharedPreferences preferences;
    /**
     * One editor serves the store's whole life, so values staged by earlier puts are saved by the
     * next put with save true.
     */
    private final SharedPreferences.Editor editor;

    public CrashCounterStore(final Context context) {
        preferences = context.getSharedPreferences("belvera.crash_counter", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Reads 0 until a count has been saved; the two times below behave the same way.
     */
    public int getCrashCount() {
        return preferences.getInt(CRASH_COUNT, 0);
    }

    public long getLastUpdateTime() {
        return preferences.getLong(LAST_UPDATE_TIME, 0L);
    }

    public long getSessionStartTime() {
        return preferences.getLong(SESSION_START_TIME, 0L);
    }

    /**
     * With save false the value is only staged; a later saving put writes it together with the
     * rest.
     */
    public void putCrashCount(final int value, final boolean save) {
        editor.putInt(CRASH_COUNT, value);
        saveIf(save);
    }

    public void putLastUpdateTime(final long value, final boolean save) {
        editor.putLong(LAST_UPDATE_TIME, value);
        saveIf(save);
    }

    public void putSessionStartTime(final long value, final boolean save) {
        editor.putLong(SESSION_START_TIME, value);
        saveIf(save);
    }

    private void saveIf(final boolean save) {
        if (save) {
            // synchronously: the process may end right after a crash
            editor.commit();
        }
    }
}
