/*
 * Owns the library's SQLite file belvera.db at schema version 1 and hands out the two table stores
 * that share it. One instance is cached for each application context, so both stores go through
 * the same helper. onCreate makes both tables the first time the file is opened. The stores read
 * and write the column names defined there.
 */
package belvera.android.library;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's database: the encrypted crash reports and the delivery records.
 */
public class BelveRaDatabase extends SQLiteOpenHelper {

    private static BelveRaDatabase instance;

    private final Context context;
    private final ReportStorage reports;
    private final AlertRecordStore deliveries;

    private BelveRaDatabase(final Context context) {
        super(context, "belvera.db", null, 1);
        this.context = context;
        reports = new ReportStorage(this);
        deliveries = new AlertRecordStore(this);
    }

    /** The database of this process's application. */
    public static synchronized BelveRaDatabase getInstance(final Context context) {
        final Context application = context.getApplicationContext();
        // The check is by identity, so a context from a different application rebuilds the helper
        // and both stores.
        if (instance == null || instance.context != application) {
            instance = new BelveRaDatabase(application);
        }
        return instance;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // session_id is the primary key, so a save with an existing id replaces that row. causes
        // and suppressed are NOT NULL; ReportStorage writes them as joined text, which is empty
        // for an empty list.
        db.execSQL("CREATE TABLE " + ReportStorage.TABLE + " ("
            + "session_id TEXT PRIMARY KEY, package_name TEXT, message TEXT, localized_message TEXT, "
            + "stack_trace TEXT, stack_trace_hash TEXT, exception_class TEXT, build_version TEXT, "
            + "causes TEXT NOT NULL, suppressed TEXT NOT NULL, location TEXT, app_crash TEXT, "
            + "timestamp INTEGER NOT NULL, app_name TEXT, thread_id TEXT)");
        // record_key is the primary key, set by AlertRecordStore.insert. The job id, run time and
        // delays may not be null.
        db.execSQL("CREATE TABLE " + AlertRecordStore.TABLE + " ("
            + "record_key TEXT PRIMARY KEY, name TEXT, job_id INTEGER NOT NULL, "
            + "last_run_time INTEGER NOT NULL, component TEXT, delay INTEGER NOT NULL, "
            + "max_delay INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    public ReportStorage getReportStorage() {
        return reports;
    }

    public AlertRecordStore getAlertRecordStore() {
        return deliveries;
    }
}
