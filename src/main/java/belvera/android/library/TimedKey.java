/*
 * Pairs a fixed string key with a millisecond time that can be updated after construction.
 */
package belvera.android.library;

public class TimedKey {
    private final String key;
    private long timeMillis;

    public TimedKey(String key, long timeMillis) {
        this.key = key;
        this.timeMillis = timeMillis;
    }

    public String getKey() {
        return key;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public long getTimeMillis() {
        return timeMillis;
    }
}
