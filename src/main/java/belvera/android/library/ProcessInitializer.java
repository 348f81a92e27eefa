/*
 * Looks up a process name by its pid in the ActivityManager's list of running app processes.
 */
package belvera.android.library;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessInitializer {

    /** The name of the running app process with the given pid, or null. */
    public static String getProcessName(final Context context, final int pid) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null. In that case, as when no listed process has the
        // pid, the result is null.
        if (processes != null) {
            for (final ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }
}
