/*
 * Builds a talkie record from a fastjson object and accepts two spellings for the id, session id
 * and notice keys. Server fields are fixed at construction and exposed read-only. The microphone
 * state and floating-window flag are local values changed through setters.
 */
package im.xinda.youdu.sdk.item;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

// 群耳麦(对讲): 来自 /v4/group_talkie/list|info 的 data
public class TalkieInfo {

    private String talkieId;
    private String sessionId;
    private String title;
    private String noticeContent;
    // 已加入的成员
    private List<Object> joined = new ArrayList<>();
    // 本地状态: 麦克风 1 开 0 关, 是否悬浮窗
    private int microphoneState;
    private boolean floatWindow;

    public TalkieInfo(JSONObject data) {
        // A null argument leaves every field at its default: null strings, an empty joined list
        // and microphone 0.
        if (data == null) {
            return;
        }
        talkieId = data.getString("talkieId");
        // The primary key wins; the alternate key is read only when the primary is missing or JSON
        // null.
        if (talkieId == null) {
            talkieId = data.getString("id");
        }
        sessionId = data.getString("sessionId");
        if (sessionId == null) {
            sessionId = data.getString("sessId");
        }
        title = data.getString("title");
        noticeContent = data.getString("noticeContent");
        if (noticeContent == null) {
            noticeContent = data.getString("content");
        }
        JSONArray array = data.getJSONArray("joined");
        if (array != null) {
            // Copies the elements, so later changes to the source array do not reach this list.
            joined = new ArrayList<>(array);
        }
    }

    public String getTalkieId() {
        return talkieId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTitle() {
        return title;
    }

    public String getNoticeContent() {
        return noticeContent;
    }

    public List<Object> getJoined() {
        return joined;
    }

    public int getMicrophoneState() {
        return microphoneState;
    }

    public void setMicrophoneState(int microphoneState) {
        this.microphoneState = microphoneState;
    }

    public boolean isFloatWindow() {
        return floatWindow;
    }

    public void setFloatWindow(boolean floatWindow) {
        this.floatWindow = floatWindow;
    }
}
