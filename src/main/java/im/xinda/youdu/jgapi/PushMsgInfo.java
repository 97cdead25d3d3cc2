/*
 * Immutable value for one new-message push: the session id, the message id and the session
 * version, set once in the constructor and read through getters; toString prints all three for
 * logging.
 */
package im.xinda.youdu.jgapi;

/** Push: a new message exists in a session (the app then pulls client.message.list). */
public final class PushMsgInfo {
    final String mSessionId;
    final long mMsgId;
    final long mSessionVer;

    public PushMsgInfo(String sessionId, long msgId, long sessionVer) {
        this.mSessionId = sessionId;
        this.mMsgId = msgId;
        this.mSessionVer = sessionVer;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public long getMsgId() {
        return mMsgId;
    }

    public long getSessionVer() {
        return mSessionVer;
    }

    @Override
    public String toString() {
        return "PushMsgInfo{sessionId=" + mSessionId + ",msgId=" + mMsgId + ",sessionVer=" + mSessionVer + "}";
    }
}
