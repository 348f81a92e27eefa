/*
 * Saves crash reports to the reports table and loads them back, one row per session id. save maps
 * each StoredReport field to a column and joins the causes and suppressed lists into one text
 * each. query reverses this and splits them back into lists, serving both lookup by session id and
 * the full list. Every read is ordered by timestamp, oldest first.
 */
package belvera.android.library;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The report table of {@link BelveRaDatabase}.
 */
public class ReportStorage {

    static final String TABLE = "reports";
    // the encrypted items are Base64, so a line break can separate them
    private static final String SEPARATOR = "\n";

    private final SQLiteOpenHelper helper;

    public ReportStorage(final SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /** Stores the report, giving it a new session id when it has none. */
    public void save(final StoredReport report) {
        // A report saved without a session id gets a random UUID. The UUID is written back into
        // the report, so the caller can find the row later.
        if (report.getSessionId() == null) {
            report.setSessionId(UUID.randomUUID().toString());
        }
        final ContentValues values = new ContentValues();
        values.put("session_id", report.getSessionId());
        values.put("package_name", report.getPackageName());
        values.put("message", report.getMessage());
        values.put("localized_message", report.getLocalizedMessage());
        values.put("stack_trace", report.getStackTrace());
        values.put("stack_trace_hash", report.getStackTraceHash());
        values.put("exception_class", report.getExceptionClass());
        values.put("build_version", report.getBuildVersion());
        // The list is joined with line breaks. An empty list gives an empty string, which still
        // meets the NOT NULL column.
        values.put("causes", TextUtils.join(SEPARATOR, report.getCauses()));
        values.put("suppressed", TextUtils.join(SEPARATOR, report.getSuppressed()));
        values.put("location", report.getLocation());
        values.put("app_crash", report.getAppCrash());
        values.put("timestamp", report.getTimestamp());
        values.put("app_name", report.getAppName());
        values.put("thread_id", report.getThreadId());
        // CONFLICT_REPLACE makes a second save under the same session id overwrite the old row
        // instead of failing.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public StoredReport find(final String sessionId) {
        // session_id is the primary key, so at most one row matches; the result is null when none
        // does.
        final List<StoredReport> found = query("session_id = ?", new String[] {sessionId});
        return found.isEmpty() ? null : found.get(0);
    }

    public boolean contains(final String sessionId) {
        // Counts matching rows instead of loading them, so no report text is read.
        return DatabaseUtils.queryNumEntries(
            helper.getReadableDatabase(), TABLE, "session_id = ?", new String[] {sessionId}) > 0;
    }

    /** All reports, oldest first. */
    public List<StoredReport> getAll() {
        return query(null, null);
    }

    private List<StoredReport> query(final String selection, final String[] args) {
        // A LinkedList keeps the rows in the order the cursor returns them.
        final List<StoredReport> reports = new LinkedList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(
            TABLE, null, selection, args, null, null, "timestamp ASC")) {
            while (cursor.moveToNext()) {
                // Columns are read by name, so the result does not depend on the table's column
                // order. The split arrays are copied into LinkedLists, which can grow, unlike the
                // fixed-size list from Arrays.asList. An empty stored string splits into an empty
                // list.
                final StoredReport report = new StoredReport(
                    string(cursor, "package_name"),
                    string(cursor, "session_id"),
                    string(cursor, "message"),
                    string(cursor, "localized_message"),
                    string(cursor, "stack_trace"),
                    string(cursor, "exception_class"),
                    string(cursor, "build_version"),
                    new LinkedList<>(Arrays.asList(TextUtils.split(string(cursor, "causes"), SEPARATOR))),
                    new LinkedList<>(Arrays.asList(TextUtils.split(string(cursor, "suppressed"), SEPARATOR))),
                    string(cursor, "location"),
                    string(cursor, "app_crash"),
                    cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")),
                    string(cursor, "app_name"),
                    string(cursor, "thread_id"));
                // The hash is not a constructor argument, so it is set after the report is built.
                report.setStackTraceHash(string(cursor, "stack_trace_hash"));
                reports.add(report);
            }
        }
        return reports;
    }

    private static String string(final Cursor cursor, final String column) {
        // getColumnIndexOrThrow throws when the column is missing, where getColumnIndex would
        // return -1.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
