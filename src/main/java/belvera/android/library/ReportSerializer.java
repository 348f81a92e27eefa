/*
 * Converts crash reports to and from their stored form by encrypting each text field with
 * CipherHelper and a secret key. Reports are persisted in, and read back from, the database's
 * ReportStorage. Session id, timestamp, stack-trace hash and listener values stay unencrypted.
 * saveReport encrypts, copies the plain fields, saves, then writes the stored session id back onto
 * the report. Loading reverses this, and loadAllReports drops any row that fails to decrypt.
 */
package belvera.android.library;

import android.content.Context;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class ReportSerializer {
    
    /**
     * Backing table for every load, lookup and save in this class.
     */
    public final ReportStorage storage;
    public final CipherHelper cipher;
    /**
     * Used for both encryption and decryption, so stored rows can only be read back with the same
     * key.
     */
    public final SecretKey secretKey;
    
    public ReportSerializer(
        final Context context,
        final CipherHelper cipher,
        final SecretKey secretKey) {
        storage = BelveRaDatabase.getInstance(context).getReportStorage();
        this.cipher = cipher;
        this.secretKey = secretKey;
    }
    
    public ReportSerializer(final Context context, final SecretKey secretKey) {
        this(context, new CipherHelper(), secretKey);
    }
    
    public final CrashReport decryptReport(final StoredReport stored) throws
        InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException {
        // A missing row yields null rather than an exception, which is what loadReport returns for
        // an unknown session.
        if (stored == null) {
            return null;
        }
        // Optional fields stay null when absent; otherwise the decrypted bytes become a String in
        // the platform default charset.
        final String message = stored.getMessage() == null ? null : new String(cipher.decrypt(stored.getMessage(), secretKey));
        final String localizedMessage = stored.getLocalizedMessage() == null ? null : new String(cipher.decrypt(stored.getLocalizedMessage(), secretKey));
        final String stackTrace = stored.getStackTrace() == null ? null : new String(cipher.decrypt(stored.getStackTrace(), secretKey));
        final String exceptionClass = stored.getExceptionClass() == null ? null : new String(cipher.decrypt(stored.getExceptionClass(), secretKey));
        final String buildVersion = stored.getBuildVersion() == null ? null : new String(cipher.decrypt(stored.getBuildVersion(), secretKey));
        final List<String> causes = decryptList(stored.getCauses());
        final List<String> suppressed = decryptList(stored.getSuppressed());
        final String location = stored.getLocation() == null ? null : new String(cipher.decrypt(stored.getLocation(), secretKey));
        // appCrash has no null check, so every stored row must carry it; the cause and suppressed
        // lists are likewise required non-null.
        final String appCrash = new String(cipher.decrypt(stored.getAppCrash(), secretKey));
        final String packageName = stored.getPackageName() == null ? null : new String(cipher.decrypt(stored.getPackageName(), secretKey));
        // An absent thread id becomes -1. Decrypted text that is not a number throws
        // NumberFormatException, which loadAllReports absorbs by skipping the row.
        final long threadId = stored.getThreadId() == null ? -1 :
            Long.parseLong(new String(cipher.decrypt(stored.getThreadId(), secretKey)));
        final String appName = stored.getAppName() == null ? null : new String(cipher.decrypt(stored.getAppName(), secretKey));
        return new CrashReport.CrashReportBuilder(packageName, appName, threadId, stored.getTimestamp()).
            setSessionId(stored.getSessionId()).
            setStackTraceHash(stored.getStackTraceHash()).
            setMessage(message).
            setLocalizedMessage(localizedMessage).
            setStackTrace(stackTrace).
            setExceptionClass(exceptionClass).
            setBuildVersion(buildVersion).
            setCauses(causes).
            setSuppressed(suppressed).
            setLocation(location).
            setAppCrash(Boolean.parseBoolean(appCrash)).
            setPrimaryListener(stored.getPrimaryListener()).
            setSecondaryListener(stored.getSecondaryListener()).
            build();
    }
    
    /**
     * Listener values and the stack-trace hash are not set here; saveReport copies them onto the
     * stored row afterwards.
     */
    public final StoredReport encryptReport(final CrashReport report) throws
        InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException {
        final List<String> causes = encryptList(report.getCauses());
        final List<String> suppressed = encryptList(report.getSuppressed());
        return new StoredReport(
            cipher.encrypt(report.getPackageName(), secretKey),
            report.getSessionId(),
            cipher.encrypt(report.getMessage(), secretKey),
            cipher.encrypt(report.getLocalizedMessage(), secretKey),
            cipher.encrypt(report.getStackTrace(), secretKey),
            cipher.encrypt(report.getExceptionClass(), secretKey),
            cipher.encrypt(report.getBuildVersion(), secretKey),
            causes,
            suppressed,
            cipher.encrypt(report.getLocation(), secretKey),
            cipher.encrypt(String.valueOf(report.isAppCrash()), secretKey),
            report.getTimestamp(),
            cipher.encrypt(report.getAppName(), secretKey),
            cipher.encrypt(String.valueOf(report.getThreadId()), secretKey)
        );
    }
    
    /**
     * A row whose decryption or parsing throws is skipped silently, so the result may be shorter
     * than the stored set.
     */
    public List<CrashReport> loadAllReports() {
        final List<CrashReport> reports = new LinkedList<>();
        for (final StoredReport stored : storage.getAll()) {
            try {
                reports.add(decryptReport(stored));
            } catch (final Throwable ignored) {
            }
        }
        return reports;
    }
    
    /**
     * Decrypts item by item in order; a null list throws instead of giving an empty result.
     */
    public final List<String> decryptList(final List<String> encrypted) throws
        InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException {
        final List<String> result = new LinkedList<>();
        for (final String item : encrypted) {
            result.add(new String(cipher.decrypt(item, secretKey)));
        }
        return result;
    }
    
    public boolean hasReport(final String sessionId) {
        return storage.contains(sessionId);
    }
    
    public CrashReport loadReport(final String sessionId) throws
        InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException {
        return decryptReport(storage.find(sessionId));
    }
    
    public final List<String> encryptList(final List<String> strings) throws
        InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException {
        final List<String> result = new LinkedList<>();
        for (final String string : strings) {
            result.add(cipher.encrypt(string, secretKey));
        }
        return result;
    }
    
    /**
     * The session id is copied back after saving, so the caller's report carries the id the stored
     * row holds once saved.
     */
    public void saveReport(final CrashReport report) throws
        InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException {
        final StoredReport stored = encryptReport(report);
        stored.setPrimaryListener(report.getPrimaryListener());
        stored.setSecondaryListener(report.getSecondaryListener());
        stored.setStackTraceHash(report.getStackTraceHash());
        storage.save(stored);
        report.setSessionId(stored.getSessionId());
    }
    
}
