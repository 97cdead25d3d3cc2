/*
 * Holds a session's id, title, numeric type and pinyin sort key as a Serializable bean, so all
 * four fields go with it when serialized; getPinyin returns an empty string when no pinyin was
 * set.
 */
package im.xinda.youdu.sdk.item;

import java.io.Serializable;

// 会话列表/选择器用的会话简要信息, 通过 Intent 以 Serializable 传递
public class UISimpleSessionInfo implements Serializable {

    private String sessionId;

    private String title;

    // SessionInfo 的会话类型
    private int type;

    // 排序用拼音, 不为 null
    private String pinyin;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPinyin() {
        return pinyin != null ? pinyin : "";
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }
}
