/*
 * Holds one list entry's identifiers, time, title, fastjson text array and extra display strings,
 * plus flags for new and placeholder entries. Values are set one by one through setters, and only
 * getTitle normalizes, turning null into an empty string.
 */
package im.xinda.youdu.sdk.item;

import com.alibaba.fastjson.JSONArray;

// 系统消息/广播/短信列表的一条; fake 为列表末尾的占位项
public class UISystemMsgInfo {

    private String sessionId;
    private long msgId;
    // 发送者 gid
    private long gid;
    private long time;
    private String title;
    // 消息正文段落(同消息内容里的 text 数组)
    private JSONArray content;
    // 短信发件人号码
    private String from;
    // 广播接收人描述
    private String receiveString;
    /**
     * Exposed through isNew() and setIsNew(), which bean introspection maps to two different
     * property names, "new" and "isNew".
     */
    private boolean isNew;
    /**
     * Defaults to false; only an entry explicitly marked with setFake(true) reports as a
     * placeholder.
     */
    private boolean fake;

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

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public JSONArray getContent() {
        // Returns the stored array itself, or null when it was never set; changes made through it
        // affect this entry.
        return content;
    }

    public void setContent(JSONArray content) {
        this.content = content;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getReceiveString() {
        return receiveString;
    }

    public void setReceiveString(String receiveString) {
        this.receiveString = receiveString;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isFake() {
        return fake;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }
}
