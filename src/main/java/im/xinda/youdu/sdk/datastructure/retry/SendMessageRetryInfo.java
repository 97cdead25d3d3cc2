/*
 * Retry record for an outgoing message. It holds the session, message id, message type and a
 * callback for timeouts. It does not override getKey or isCovered, so it is keyed by the request
 * id given to it and never covers another record.
 */
package im.xinda.youdu.sdk.datastructure.retry;

import im.xinda.youdu.sdk.utils.TaskCallback;

public class SendMessageRetryInfo extends NetworkRetryInfo {

    private String sessionId;
    private long msgId;
    private int msgType;
    /**
     * Callback to report that the send timed out; it stays null unless a caller sets it.
     */
    private TaskCallback<Boolean> timeoutCallback;

    /**
     * The retry time is taken from the current clock through the base constructor.
     */
    public SendMessageRetryInfo(String requestId) {
        super(requestId);
    }

    public String getSessionId() {
        return sessionId;
    }

    public SendMessageRetryInfo setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public long getMsgId() {
        return msgId;
    }

    public SendMessageRetryInfo setMsgId(long msgId) {
        this.msgId = msgId;
        return this;
    }

    public int getMsgType() {
        return msgType;
    }

    /**
     * Unlike the other setters, this one returns nothing, so it cannot be used in the middle of a
     * builder chain.
     */
    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public TaskCallback<Boolean> getTimeoutCallback() {
        return timeoutCallback;
    }

    public SendMessageRetryInfo setTimeoutCallback(TaskCallback<Boolean> timeoutCallback) {
        this.timeoutCallback = timeoutCallback;
        return this;
    }
}
