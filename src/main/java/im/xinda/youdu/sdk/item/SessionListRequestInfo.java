/*
 * Carries one batch of a session-list request or result: a message list, a session list, an int
 * flag, a long starting point and a size. It is a plain holder with no logic, and each accessor
 * reads or writes one field directly.
 */
package im.xinda.youdu.sdk.item;

import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;

import java.util.List;

public class SessionListRequestInfo {
    /**
     * The four constants take the values 1 to 4, but setFlag accepts any int and does not check it
     * against them.
     */
    public static final int NATIVE = 1;

    public static final int NETWORK = 2;

    public static final int AFTER_NATIVE_BEFORE_NEWWORK = 3;

    public static final int PREPARE_SZIE = 4;

    private List<MessageInfo> messageInfoList;
    private List<SessionInfo> sessionInfoList;
    private int flag;
    private long from;
    private int size;

    public List<MessageInfo> getMessageInfoList() {
        return messageInfoList;
    }

    public void setMessageInfoList(List<MessageInfo> messageInfoList) {
        this.messageInfoList = messageInfoList;
    }

    public List<SessionInfo> getSessionInfoList() {
        return sessionInfoList;
    }

    public void setSessionInfoList(List<SessionInfo> sessionInfoList) {
        this.sessionInfoList = sessionInfoList;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    /**
     * This accessor pair reads and writes the size field under the name PrepareSzie.
     */
    public int getPrepareSzie() {
        return size;
    }

    public void setPrepareSzie(int size) {
        this.size = size;
    }
}
