/*
 * Holds a session id that callers set through setSessionId.
 */
package belvera.android.library;

public class AppInfo {

    private String sessionId;

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }
}
