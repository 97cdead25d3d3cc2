/*
 * Stores a quoted message's session, ids, sender name, time and text. It round-trips them through
 * a fastjson object with the same six keys: toJSONObject writes the raw fields, and fromJSONObject
 * builds a new instance from them.
 */
package im.xinda.youdu.sdk.item;

import com.alibaba.fastjson.JSONObject;

// 引用(回复)的原消息; toJSONObject() 用于保存草稿, fromJSONObject() 读回
public class UIReferenceInfo {

    private String sessionId;
    private long msgId;
    // 原消息发送者
    private long gid;
    private String name;
    private long time;
    private String content;

    public static UIReferenceInfo fromJSONObject(JSONObject json) {
        // Null or empty JSON yields null rather than an empty reference, so callers must check the
        // result.
        if (json == null || json.isEmpty()) {
            return null;
        }
        UIReferenceInfo info = new UIReferenceInfo();
        info.setSessionId(json.getString("sessionId"));
        // getLongValue turns a missing or null key into 0, so ids and time default to 0.
        info.setMsgId(json.getLongValue("msgId"));
        info.setGid(json.getLongValue("gid"));
        info.setName(json.getString("name"));
        info.setTime(json.getLongValue("time"));
        info.setContent(json.getString("content"));
        return info;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("sessionId", sessionId);
        json.put("msgId", msgId);
        json.put("gid", gid);
        json.put("name", name);
        json.put("time", time);
        // Writes the raw field, possibly null, not the empty-string substitute that getContent
        // returns.
        json.put("content", content);
        return json;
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

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getContent() {
        // Never null; a null content reads as "".
        return content != null ? content : "";
    }

    public void setContent(String content) {
        this.content = content;
    }
}
