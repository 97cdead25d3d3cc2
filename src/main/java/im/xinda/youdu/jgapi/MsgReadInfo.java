package im.xinda.youdu.jgapi;

/** Push: messages of a session were read up to msgId (on another device of mine). */
public final class MsgReadInfo {
    final String mSessionId;
    /**
     * Highest read message id; earlier messages of the session count as read too.
     */
    final long mMsgId;

    public MsgReadInfo(String sessionId, long msgId) {
        this.mSessionId = sessionId;
        this.mMsgId = msgId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public long getMsgId() {
        return mMsgId;
    }

    @Override
    public String toString() {
        return "MsgReadInfo{sessionId=" + mSessionId + ",msgId=" + mMsgId + "}";
    }
}
