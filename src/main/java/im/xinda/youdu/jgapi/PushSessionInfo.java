/*
 * Immutable value for a session-info push: the session id and its new version, set in the
 * constructor, read through getters and printed together by toString for logs.
 */
package im.xinda.youdu.jgapi;

/** Push: a session's info changed to a new version. */
public final class PushSessionInfo {
    final String mSessionId;
    final long mSessionVer;

    public PushSessionInfo(String sessionId, long sessionVer) {
        this.mSessionId = sessionId;
        this.mSessionVer = sessionVer;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public long getSessionVer() {
        return mSessionVer;
    }

    @Override
    public String toString() {
        return "PushSessionInfo{sessionId=" + mSessionId + ",sessionVer=" + mSessionVer + "}";
    }
}
