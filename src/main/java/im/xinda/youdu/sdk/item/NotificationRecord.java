/*
 * Holds a notification record's size, showId and msgId, each nullable until set.
 */
package im.xinda.youdu.sdk.item;

public class NotificationRecord {
    private Integer size;

    private Integer showId;

    private Long msgId;

    public Integer getSize() {
        // A size never set reads as 0 instead of null. showId and msgId have no such default and
        // may return null.
        return size == null ? 0 : size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Integer getShowId() {
        return showId;
    }

    public void setShowId(Integer showId) {
        this.showId = showId;
    }

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

}
