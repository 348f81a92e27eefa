/*
 * Holds one crash report in the form kept in storage: its details as strings and string lists,
 * plus a long timestamp. The constructor fixes most fields, while the session id and stack-trace
 * hash can be changed afterwards. The two listener references are reachable only through their
 * setters. BelveRaDatabase's report storage hands back these objects, and ReportSerializerTest
 * checks that the message, stack trace and first cause read from it differ from the plain text of
 * the saved report.
 */
package belvera.android.library;

import java.util.List;

/**
 * The encrypted form of a {@link CrashReport}; the listeners stay in memory only.
 */
public class StoredReport {

    private final String packageName;
    private final String message;
    private final String localizedMessage;
    private final String stackTrace;
    private final String exceptionClass;
    private final String buildVersion;
    /**
     * The constructor keeps the caller's list object itself, not a copy, so later changes to that
     * list show through getCauses; the same holds for suppressed.
     */
    private final List<String> causes;
    private final List<String> suppressed;
    private final String location;
    private final String appCrash;
    private final long timestamp;
    private final String appName;
    private final String threadId;
    /**
     * Not final, unlike most fields, so a stored report can take a different session id after
     * construction.
     */
    private String sessionId;
    /**
     * Not a constructor argument, so it stays null until setStackTraceHash is called.
     */
    private String stackTraceHash;
    /**
     * Neither listener is passed to the constructor, so both stay null until their setters run.
     */
    private TimingRecord primaryListener;
    private AppInfo secondaryListener;

    /**
     * The argument order differs from the field order because sessionId comes second, right after
     * packageName. Positional callers must follow this list, not the declarations.
     */
    public StoredReport(
        final String packageName, final String sessionId, final String message,
        final String localizedMessage, final String stackTrace, final String exceptionClass,
        final String buildVersion, final List<String> causes, final List<String> suppressed, final String location,
        final String appCrash, final long timestamp, final String appName, final String threadId) {
        this.packageName = packageName;
        this.sessionId = sessionId;
        this.message = message;
        this.localizedMessage = localizedMessage;
        this.stackTrace = stackTrace;
        this.exceptionClass = exceptionClass;
        this.buildVersion = buildVersion;
        this.causes = causes;
        this.suppressed = suppressed;
        this.location = location;
        this.appCrash = appCrash;
        this.timestamp = timestamp;
        this.appName = appName;
        this.threadId = threadId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    public String getMessage() {
        return message;
    }

    public String getLocalizedMessage() {
        return localizedMessage;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public String getStackTraceHash() {
        return stackTraceHash;
    }

    public void setStackTraceHash(final String stackTraceHash) {
        this.stackTraceHash = stackTraceHash;
    }

    public String getExceptionClass() {
        return exceptionClass;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public List<String> getCauses() {
        return causes;
    }

    public List<String> getSuppressed() {
        return suppressed;
    }

    public String getLocation() {
        return location;
    }

    public String getAppCrash() {
        return appCrash;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getAppName() {
        return appName;
    }

    public String getThreadId() {
        return threadId;
    }

    public TimingRecord getPrimaryListener() {
        return primaryListener;
    }

    public void setPrimaryListener(final TimingRecord primaryListener) {
        this.primaryListener = primaryListener;
    }

    public AppInfo getSecondaryListener() {
        return secondaryListener;
    }

    public void setSecondaryListener(final AppInfo secondaryListener) {
        this.secondaryListener = secondaryListener;
    }
}
