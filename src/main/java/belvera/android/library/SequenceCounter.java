package belvera.android.library;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Hands out job ids from a counter kept in {@link SharedPreferences}, unique across restarts.
 */
public class SequenceCounter {

    private static final String NEXT_ID = "next_id";

    private final SharedPreferences preferences;

    public SequenceCounter(final Context context) {
        preferences = context.getSharedPreferences("belvera.sequence", Context.MODE_PRIVATE);
    }

    /**
     * The first id is 1. commit saves the new value before it is returned, so a restart does not
     * hand out the same id again.
     */
    public synchronized int nextId() {
        final int id = preferences.getInt(NEXT_ID, 0) + 1;
        preferences.edit().putInt(NEXT_ID, id).commit();
        return id;
    }
}
