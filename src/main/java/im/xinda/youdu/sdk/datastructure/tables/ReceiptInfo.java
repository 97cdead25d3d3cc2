/*
 * One read-state row per message, keyed by session and message id. The per-member state is kept as
 * a single JSON string, which this class stores without parsing.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;

import java.io.Serializable;

// 回执消息的已读状态: receipt 为 {"gid": true, ...} 的 JSON; (sessionId, msgId) 唯一索引
@Table(name = "receipt_info")
public class ReceiptInfo implements Serializable {

    /**
     * Auto-increment row id, separate from the (sessionId, msgId) unique index.
     */
    @Id(column = "id")
    private long id;

    @Column(column = "sessionId")
    private String sessionId;

    @Column(column = "msgId")
    private long msgId;

    /**
     * Held as raw text. This class neither parses nor checks the JSON, so turning it into per-gid
     * entries is up to the callers.
     */
    @Column(column = "receipt")
    private String receipt;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }
}
