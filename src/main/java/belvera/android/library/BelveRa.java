/*
 * Reads the crash screen's look and its restart and reporting switches from the application's
 * manifest meta-data, and serves them through getters. getInstance caches one instance for each
 * application context. It rebuilds the instance when it is handed a different application context.
 * The constructor resolves every value once, so the getters only return fixed fields.
 */
package belvera.android.library;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;

/**
 * The crash screen's settings, read from the app's manifest {@code <meta-data>}.
 */
public class BelveRa {

    private static BelveRa instance;

    private final Context context;
    private final int icon;
    private final int backgroundColor;
    private final String title;
    private final int titleColor;
    private final String message;
    private final int messageColor;
    private final boolean restartEnabled;
    private final boolean activityRestartEnabled;
    private final boolean serviceRestartEnabled;
    private final boolean reportingEnabled;

    private BelveRa(final Context context) {
        this.context = context;
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo info = context.getApplicationInfo();
        // The context's own ApplicationInfo may lack meta-data, and asking PackageManager with
        // GET_META_DATA fills it in. If the package is not found, the context's info is kept.
        try {
            info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        // Missing meta-data becomes an empty Bundle, so each read below returns its default.
        final Bundle meta = info.metaData == null ? new Bundle() : info.metaData;
        icon = meta.getInt("belvera.icon", android.R.drawable.ic_dialog_alert);
        backgroundColor = meta.getInt("belvera.backgroundColor", Color.WHITE);
        // Without a belvera.title entry, the title is the app's label.
        title = meta.getString("belvera.title", String.valueOf(packageManager.getApplicationLabel(info)));
        titleColor = meta.getInt("belvera.titleColor", Color.BLACK);
        // This read has no default, so the message is null unless the manifest sets one.
        message = meta.getString("belvera.message");
        messageColor = meta.getInt("belvera.messageColor", Color.DKGRAY);
        restartEnabled = meta.getBoolean("belvera.restartEnabled", true);
        activityRestartEnabled = meta.getBoolean("belvera.activityRestartEnabled", true);
        // Service restart defaults to off, while the other three switches default to on.
        serviceRestartEnabled = meta.getBoolean("belvera.serviceRestartEnabled", false);
        reportingEnabled = meta.getBoolean("belvera.reportingEnabled", true);
    }

    /** The settings of this process's application. */
    public static synchronized BelveRa getInstance(final Context context) {
        final Context application = context.getApplicationContext();
        // The check is by identity, so a different application context replaces the cached
        // instance.
        if (instance == null || instance.context != application) {
            instance = new BelveRa(application);
        }
        return instance;
    }

    public int getIcon() {
        return icon;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public String getMessage() {
        return message;
    }

    public int getMessageColor() {
        return messageColor;
    }

    public boolean isRestartEnabled() {
        return restartEnabled;
    }

    public boolean isActivityRestartEnabled() {
        return activityRestartEnabled;
    }

    public boolean isServiceRestartEnabled() {
        return serviceRestartEnabled;
    }

    public boolean isReportingEnabled() {
        return reportingEnabled;
    }
}
