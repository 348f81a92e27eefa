/*
 * Captures one failure as a report object and serialises it to JSON. Reports are made only through
 * CrashReportBuilder, either field by field or with fromThrowable, which derives the trace,
 * messages, trace hash, exception class, app-crash flag, causes, suppressed messages and location
 * from a Throwable in one call. After build only the timestamp and session id can change, and
 * setSessionId also forwards the id to the attached TimingRecord and AppInfo. Equality and hashing
 * rest on the stack-trace hash alone, so reports of the same trace count as duplicates in sets and
 * maps.
 */
package belvera.android.library;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashReport {
    public static final String KEY = new String(new byte[]{});
    public static final String SECONDARY_KEY = new String(new byte[]{});

    private final boolean appCrash;
    private final String location;
    private final String message;
    private final String localizedMessage;
    private final String buildVersion;
    private final String stackTraceHash;
    private final String exceptionClass;
    private final List<String> causes;
    private final String stackTrace;
    private final List<String> suppressed;
    private final String packageName;
    private final long threadId;
    private final String appName;
    private final AppInfo secondaryListener;
    private final TimingRecord primaryListener;
    private long timestamp;
    private String sessionId;

    private CrashReport(CrashReportBuilder builder) {
        this.sessionId = builder.sessionId;
        this.packageName = builder.packageName;
        this.appName = builder.appName;
        this.threadId = builder.threadId;
        this.stackTraceHash = builder.stackTraceHash;
        this.message = builder.message;
        this.localizedMessage = builder.localizedMessage;
        this.stackTrace = builder.stackTrace;
        this.exceptionClass = builder.exceptionClass;
        this.buildVersion = builder.buildVersion;
        this.causes = builder.causes;
        this.suppressed = builder.suppressed;
        this.location = builder.location;
        this.appCrash = builder.appCrash;
        this.timestamp = builder.timestamp;
        this.secondaryListener = builder.secondaryListener;
        this.primaryListener = builder.primaryListener;
    }

    public String getAppName() {
        return appName;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Listeners that were never set are skipped; the TimingRecord receives the id as its label and
     * the AppInfo as its session id.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        if(primaryListener != null){
            primaryListener.setLabel(sessionId);
        }
        if(secondaryListener != null){
            secondaryListener.setSessionId(sessionId);
        }

    }

    /**
     * Returns the same list object the builder held, so changing it also changes what toJson later
     * writes.
     */
    public List<String> getCauses() {
        return causes;
    }

    /**
     * Compares only stackTraceHash, so reports with different messages, threads or timestamps but
     * the same hash are equal, and two reports with no hash are equal too.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof CrashReport &&
                Objects.equals(((CrashReport) other).stackTraceHash, stackTraceHash);
    }

    public String getExceptionClass() {
        return exceptionClass;
    }

    public String getLocation() {
        return location;
    }

    public String getStackTraceHash() {
        return stackTraceHash;
    }

    /**
     * Uses the same single field as equals, keeping equal reports in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(stackTraceHash);
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getLocalizedMessage() {
        return localizedMessage;
    }

    public TimingRecord getPrimaryListener() {
        return primaryListener;
    }

    public String getMessage() {
        return message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public AppInfo getSecondaryListener() {
        return secondaryListener;
    }

    public List<String> getSuppressed() {
        return suppressed;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isAppCrash() {
        return appCrash;
    }

    /**
     * Location, threadId and the cause and suppressed arrays are added only when present, and the
     * timestamp goes through DateFormatter instead of being written as raw milliseconds.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        if(location != null) {
            result.put(new String(new byte[]{}), location);
        }
        result.put(new String(new byte[]{}), DateFormatter.formatTimestamp(timestamp));
        result.put(new String(new byte[]{}), appCrash);
        result.put(new String(new byte[]{}), message);
        result.put(new String(new byte[]{}), localizedMessage);
        result.put(new String(new byte[]{}), buildVersion);
        result.put(new String(new byte[]{}), exceptionClass);
        result.put(new String(new byte[]{}), stackTrace);
        result.put(new String(new byte[]{}), packageName);
        result.put(new String(new byte[]{}), appName);
        // A threadId of zero or below is treated as unknown and left out.
        if(threadId > 0){
            result.put(new String(new byte[]{}), threadId);
        }
        // Each array keeps list order, so the nearest cause comes first; an empty list adds no key
        // at all.
        if(!causes.isEmpty()){
            JSONArray jsonArray = new JSONArray();
            for (String cause : causes) {
                jsonArray.put(cause);
            }
            result.put(new String(new byte[]{}), jsonArray);
        }
        if(!suppressed.isEmpty()){
            JSONArray jsonArray = new JSONArray();
            for (String suppressedMessage : suppressed) {
                jsonArray.put(suppressedMessage);
            }
            result.put(new String(new byte[]{}), jsonArray);
        }
        return result;
    }

    /**
     * Collects field values and passes itself to the private CrashReport constructor in build;
     * calling build again gives another report that shares the same cause and suppressed lists.
     */
    public static class CrashReportBuilder {
        private final String packageName;
        private final String appName;
        private final long threadId;
        private String stackTrace;
        private String message;
        private String localizedMessage;
        private String buildVersion;
        private String sessionId;
        private TimingRecord primaryListener;
        private AppInfo secondaryListener;
        private String stackTraceHash;
        private String exceptionClass;
        /**
         * Both lists start empty so the isEmpty checks in toJson have a list to test even when no
         * causes or suppressed messages were set.
         */
        private List<String> causes = new LinkedList<>();
        private List<String> suppressed = new LinkedList<>();
        private boolean appCrash;
        private String location;
        private long timestamp;

        /**
         * Package name, app name and thread id are fixed here and have no setters; the timestamp
         * is in milliseconds.
         */
        public CrashReportBuilder(String packageName, String appName, long threadId, long timestamp) {
            this.packageName = packageName;
            this.appName = appName;
            this.threadId = threadId;
            this.timestamp = timestamp;
        }

        /**
         * Stamps the time when the builder is created, not when build is called.
         */
        public CrashReportBuilder(String packageName, String appName, long threadId) {
            this(packageName, appName, threadId, System.currentTimeMillis());
        }

        public CrashReportBuilder setStackTrace(String stackTrace) {
            this.stackTrace = stackTrace;
            return this;
        }

        public CrashReportBuilder setBuildVersion(String buildVersion) {
            this.buildVersion = buildVersion;
            return this;
        }

        public CrashReportBuilder setPrimaryListener(TimingRecord primaryListener) {
            this.primaryListener = primaryListener;
            return this;
        }

        public CrashReportBuilder setSecondaryListener(AppInfo secondaryListener) {
            this.secondaryListener = secondaryListener;
            return this;
        }

        public CrashReportBuilder setExceptionClass(String exceptionClass) {
            this.exceptionClass = exceptionClass;
            return this;
        }

        public CrashReportBuilder setCauses(List<String> causes) {
            this.causes = causes;
            return this;
        }

        public CrashReportBuilder setAppCrash(boolean appCrash) {
            this.appCrash = appCrash;
            return this;
        }

        public CrashReport build() {
            return new CrashReport(this);
        }

        /**
         * Prefers the class's Package, which can be null; otherwise takes the binary name up to
         * its last dot, so a.b.Outer$Inner gives a.b and a class in the default package such as
         * Main returns its whole name.
         */
        private String getPackageName(Class clazz) {
            Package packageClass = clazz.getPackage();
            if(packageClass == null) {
                String name = clazz.getName();
                int i = name.lastIndexOf(".");
                if(i > -1) {
                    return name.substring(0, i);
                }
                return name;
            } else {
                return packageClass.getName();
            }
        }

        /**
         * Uses only the innermost frame at index 0; an empty trace yields a null location, which
         * toJson then omits.
         */
        private String formatLocation(StackTraceElement[] stackTrace) {
            if(stackTrace.length > 0) {
                StackTraceElement element = stackTrace[0];
                return String.format(Locale.ENGLISH, "", element.getFileName(), element.getClassName(), element.getMethodName(), element.getLineNumber());
            }
            return null;
        }

        /**
         * Walks the getCause chain from the first cause, collecting at most five messages and
         * stopping at the first missing cause; the throwable's own message is excluded. For A
         * caused by B caused by C the list is B's message then C's, and the cap also ends a chain
         * that loops back on itself.
         */
        private List<String> collectCauses(Throwable throwable) {
            List<String> list = new LinkedList<>();
            if (throwable != null) {
                Throwable cause = throwable;
                for (int i = 0; i < 5; i++) {
                    cause = cause.getCause();
                    if (cause == null) {
                        return list;
                    }
                    list.add(cause.getMessage());
                }
            }
            return list;
        }

        /**
         * Takes the messages of at most the first five suppressed throwables; a null array gives
         * an empty list.
         */
        private List<String> collectSuppressed(Throwable[] throwables) {
            List<String> list = new LinkedList<>();
            if(throwables != null) {
                int length = Math.min(throwables.length, 5);
                for (int i = 0; i < length; i++) {
                    list.add(throwables[i].getMessage());
                }
            }
            return list;
        }

        /**
         * Returns true as soon as any frame's class package contains one of two marker strings,
         * then falls back to searching the full trace text for the same markers, and returns false
         * when both fail or the trace is null.
         */
        private boolean checkAppCrash(Throwable throwable, String fullTrace) {
            String appPkg = new String(new byte[]{});
            if (throwable.getStackTrace().length > 0) {
                for (StackTraceElement element : throwable.getStackTrace()) {
                    try {
                        // Class.forName loads and initialises the frame's class; any failure, such
                        // as a class this loader cannot find, is swallowed and that frame is
                        // skipped.
                        String name = getPackageName(Class.forName(element.getClassName()));
                        if (name != null) {
                            if (name.contains(appPkg) || name.contains(new String(new byte[]{}))){
                                return true;
                            }
                        }
                    } catch (Throwable th) {
                    }
                }
            }
            if (fullTrace != null) {
                return (fullTrace.contains(appPkg) || fullTrace.contains(new String(new byte[]{})));
            }
            return false;
        }


        public CrashReportBuilder setLocation(String location) {
            this.location = location;
            return this;
        }

        public CrashReportBuilder setSuppressed(List<String> suppressed) {
            this.suppressed = suppressed;
            return this;
        }

        /**
         * Renders the trace as printStackTrace prints it, cause and suppressed sections included;
         * any failure while printing gives null instead of an exception.
         */
        String stackTraceToString(Throwable throwable) {
            try (StringWriter writer = new StringWriter();
                 PrintWriter out = new PrintWriter(writer)) {

                throwable.printStackTrace(out);
                out.flush();
                return writer.toString();

            } catch (Throwable e) {
                /* ignore */
            }
            return null;
        }

        public CrashReportBuilder setStackTraceHash(String stackTraceHash) {
            this.stackTraceHash = stackTraceHash;
            return this;
        }

        /**
         * Needs a non-null throwable: the trace helper would absorb a null, but getMessage would
         * then throw. Values set earlier through the matching setters are overwritten, so call
         * setters afterwards to override them.
         */
        public CrashReportBuilder fromThrowable(Throwable throwable) {
            String fullTrace = this.stackTraceToString(throwable);
            this.stackTrace = fullTrace;
            if(this.stackTrace != null) {
                // Only the stored text is cut: a 7000-character trace keeps its first 5000
                // characters, while the hash and app check still see all 7000, so traces differing
                // only past the cut get different hashes.
                if (this.stackTrace.length() > 5000) {
                    this.stackTrace = this.stackTrace.substring(0, 5000);
                }
            }
            this.message = throwable.getMessage();
            this.localizedMessage = throwable.getLocalizedMessage();
            // hash and app check use the untruncated trace
            this.stackTraceHash = new CryptoUtil().hash(fullTrace);
            this.exceptionClass = throwable.getClass().getName();
            this.appCrash = checkAppCrash(throwable, fullTrace);
            this.causes = collectCauses(throwable);
            this.suppressed = collectSuppressed(throwable.getSuppressed());
            // Location comes from the throwable's own frames, not from its causes.
            this.location = formatLocation(throwable.getStackTrace());

            return this;
        }

        public CrashReportBuilder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public CrashReportBuilder setLocalizedMessage(String localizedMsg) {
            this.localizedMessage = localizedMsg;
            return this;
        }

        public CrashReportBuilder setMessage(String message) {
            this.message = message;
            return this;
        }
    }
}
