/*
 * Reads a reminder's content, content type and stay time from JSON. It then turns the stay time
 * into milliseconds, falling back to a default when no usable time was given.
 */
package im.xinda.youdu.sdk.item;

import com.alibaba.fastjson.JSONObject;

// 视频会议提醒(事件类型 16): contentType 为 "url" 时 content 是会议页面地址
public class ConferenceInfo {

    private String content;

    private String contentType;

    private static final int DEFAULT_STAY_DURATION = 60;

    // 提醒停留时长, 秒
    private int stayDuration;

    public ConferenceInfo() {
    }

    public ConferenceInfo(JSONObject json) {
        // A null object leaves content and contentType null and stayDuration at 0, which the
        // millisecond getter treats as the default.
        if (json == null) {
            return;
        }
        setContent(json.getString("content"));
        setContentType(json.getString("contentType"));
        // getIntValue yields 0 when the key is missing, so a reminder without a duration ends up
        // at the default.
        setStayDuration(json.getIntValue("stayDuration"));
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getStayDuration() {
        return stayDuration;
    }

    public void setStayDuration(int stayDuration) {
        this.stayDuration = stayDuration;
    }

    // 未下发时长时按默认 60 秒
    public long getStayDurationInMilli() {
        // Values that are 0 or negative fall back to the default. Multiplying by 1000L keeps the
        // product a long. For example, 90 gives 90000 and -5 gives 60000.
        return (stayDuration > 0 ? stayDuration : DEFAULT_STAY_DURATION) * 1000L;
    }
}
