/*
 * A full-text index row for one message, stored through the xutils annotations. It also carries a
 * transient highlight range that is computed in memory and is never written to the table. The row
 * fields are plain accessors, and the keyword overload of setMatchPlace derives the range from
 * key.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import android.util.Pair;

import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Transient;

import java.io.Serializable;

// 消息全文检索索引(search.db), key 为消息的可检索文本; (sessionId, msgId) 唯一索引
@Table(name = "msgindex")
public class MessageIndexInfo implements Serializable {

    /**
     * Auto-increment row id, separate from the (sessionId, msgId) unique index.
     */
    @Id(column = "id")
    private long id;

    @Column(column = "sessionId")
    private String sessionId;

    @Column(column = "msgId")
    private long msgId;

    @Column(column = "sender")
    private long sender;

    @Column(column = "time")
    private long time;

    @Column(column = "key")
    private String key;

    // 收藏时间, 0 表示未收藏
    @Column(column = "collectTime")
    private long collectTime;

    // 关键字在 key 中的位置 (start, end), 仅用于显示高亮
    @Transient
    private transient Pair<Integer, Integer> matchPlace;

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

    public long getSender() {
        return sender;
    }

    public void setSender(long sender) {
        this.sender = sender;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * A value of 0 means not collected, so a real collect time must be non-zero.
     */
    public long getCollectTime() {
        return collectTime;
    }

    public void setCollectTime(long collectTime) {
        this.collectTime = collectTime;
    }

    public Pair<Integer, Integer> getMatchPlace() {
        return matchPlace;
    }

    /**
     * Stores the given range directly, with no check that it lies within key.
     */
    public void setMatchPlace(Pair<Integer, Integer> matchPlace) {
        this.matchPlace = matchPlace;
    }

    // 按关键字(忽略大小写)计算高亮位置, 找不到时清空
    public void setMatchPlace(String keyword) {
        // Cleared first, so a skipped or failed match never leaves the previous keyword's range in
        // place.
        matchPlace = null;
        // An empty keyword is rejected here because indexOf("") would return 0 and produce a
        // zero-length highlight at the start.
        if (key == null || keyword == null || keyword.isEmpty()) {
            return;
        }
        // Both sides are lowercased with the default locale before the search. For example, key
        // "Hello World" with keyword "WOR" gives index 6.
        int index = key.toLowerCase().indexOf(keyword.toLowerCase());
        if (index >= 0) {
            // The end is exclusive: start plus the keyword length. In the example above the range
            // is (6, 9).
            matchPlace = new Pair<>(index, index + keyword.length());
        }
    }
}
