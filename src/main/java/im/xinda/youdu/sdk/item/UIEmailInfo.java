/*
 * Holds an email notice's title, sender and params, read from a fastjson object or set directly;
 * the constructor falls back to alternate keys for sender and params.
 */
package im.xinda.youdu.sdk.item;

import com.alibaba.fastjson.JSONObject;

// 邮件提醒消息(msgType 25)
public class UIEmailInfo {

    private String title;

    private String sender;

    // 打开邮件助手网页时带上的参数
    private String params;

    public UIEmailInfo() {
    }

    public UIEmailInfo(JSONObject json) {
        // A null object leaves all three fields null.
        if (json == null) {
            return;
        }
        title = json.getString("title");
        sender = json.getString("sender");
        // Only a missing or null "sender" triggers the fallback; an empty string is kept.
        if (sender == null) {
            sender = json.getString("from");
        }
        params = json.getString("params");
        if (params == null) {
            params = json.getString("param");
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
