/*
 * Stores delivery records in the deliveries table through the shared SQLiteOpenHelper. insert
 * writes a record under a key the caller chooses, and find reads it back by that key, loading the
 * component class again from its stored name. update rewrites the row whose name column matches
 * the record's name. The values helper fills the columns that insert and update share, so insert
 * adds only the key and the name.
 */
package belvera.android.library;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The delivery table of {@link BelveRaDatabase}: one {@link DeliveryRecord} per key.
 */
public class AlertRecordStore {

    static final String TABLE = "deliveries";

    private final SQLiteOpenHelper helper;

    public AlertRecordStore(final SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * Returns null when no row has the key. The projection's column order matches the cursor
     * indices 0 to 5 read below.
     */
    public DeliveryRecord find(final String key) {
        try (Cursor cursor = helper.getReadableDatabase().query(
            TABLE, new String[] {"name", "job_id", "last_run_time", "component", "delay", "max_delay"},
            "record_key = ?", new String[] {key}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new DeliveryRecord(
                cursor.getString(0), cursor.getInt(1), cursor.getLong(2),
                Class.forName(cursor.getString(3)), cursor.getLong(4), cursor.getLong(5));
        } catch (final ClassNotFoundException e) {
            // The component column holds a class name. If this process cannot load that class, the
            // lookup throws an unchecked exception rather than return a record without its
            // component.
            throw new IllegalStateException(e);
        }
    }

    public void insert(final String key, final DeliveryRecord record) {
        final ContentValues values = values(record);
        values.put("record_key", key);
        values.put("name", record.getName());
        // record_key is the table's primary key, so inserting a key that already exists throws
        // instead of replacing the row.
        helper.getWritableDatabase().insertOrThrow(TABLE, null, values);
    }

    /** Rewrites the row of the record's name. */
    public void update(final DeliveryRecord record) {
        helper.getWritableDatabase().update(TABLE, values(record), "name = ?", new String[] {record.getName()});
    }

    private static ContentValues values(final DeliveryRecord record) {
        final ContentValues values = new ContentValues();
        values.put("job_id", record.getJobId());
        values.put("last_run_time", record.getLastRunTime());
        values.put("component", record.getComponent().getName());
        values.put("delay", record.getDelay());
        values.put("max_delay", record.getMaxDelay());
        return values;
    }
}
