/*
 * Models a meeting that fastjson reads from and writes to JSON and that Android can pass between
 * components as a Parcelable. Declared fields are bound by fastjson, with the four flags under
 * their "is"-prefixed keys. Any key with no matching field reaches processExtra and lands in
 * extras, and on serialization the unwrapped getter writes those extras back at the top level.
 * Parcel writing and reading keep the same field order, and the extras travel as one JSON string.
 */
package im.xinda.youdu.sdk.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.parser.deserializer.ExtraProcessable;

import java.util.LinkedHashMap;
import java.util.Map;

// 会议: 会议列表记录(meetId/title/status/gmtCreate)或入会信息(RTC token 等);
// 用 fastjson 解析, 未声明的服务端字段保存在 extras 并原样写回 JSON(传给会议 RN 页面)
// Parcelable.getStability() 不是数据
@JSONType(ignores = {"stability"})
public class MeetingInfo implements Parcelable, ExtraProcessable {

    private String meetId;
    private String meetingId;
    private String title;
    // UNDER_WAY / FINISHED ...
    private String status;
    // 例如 2021-01-01T08:00:00.000+0000
    private String gmtCreate;

    // The JSON keys carry an "is" prefix that the field names lack, so the mapping is spelled out
    // for all four flags.
    @JSONField(name = "isMicOn")
    private boolean micOn;
    @JSONField(name = "isVideoOn")
    private boolean videoOn;
    @JSONField(name = "isSpeakerOn")
    private boolean speakerOn;
    @JSONField(name = "isFloatWindow")
    private boolean floatWindow;

    // Insertion-ordered, so extras keep the order they were parsed in; the map is never replaced,
    // and getExtras hands out this same instance.
    private final Map<String, Object> extras = new LinkedHashMap<>();

    public MeetingInfo() {
    }

    // Reads in exactly the order writeToParcel writes: five strings, four ints as booleans, then
    // the optional extras JSON; changing one side without the other misaligns every later field.
    protected MeetingInfo(Parcel in) {
        meetId = in.readString();
        meetingId = in.readString();
        title = in.readString();
        status = in.readString();
        gmtCreate = in.readString();
        // Any value other than 1 reads as false; writeToParcel writes only 1 or 0.
        micOn = in.readInt() == 1;
        videoOn = in.readInt() == 1;
        speakerOn = in.readInt() == 1;
        floatWindow = in.readInt() == 1;
        // A null string means there were no extras, matching writeToParcel, which writes null for
        // an empty map.
        String extra = in.readString();
        if (extra != null) {
            JSONObject json = JSON.parseObject(extra);
            if (json != null) {
                // A nested object comes back as a fastjson JSONObject, whatever type was stored
                // before parcelling.
                extras.putAll(json);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(meetId);
        dest.writeString(meetingId);
        dest.writeString(title);
        dest.writeString(status);
        dest.writeString(gmtCreate);
        dest.writeInt(micOn ? 1 : 0);
        dest.writeInt(videoOn ? 1 : 0);
        dest.writeInt(speakerOn ? 1 : 0);
        dest.writeInt(floatWindow ? 1 : 0);
        dest.writeString(extras.isEmpty() ? null : JSON.toJSONString(extras));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Parcelable factory; createFromParcel delegates to the Parcel constructor.
    public static final Creator<MeetingInfo> CREATOR = new Creator<MeetingInfo>() {
        @Override
        public MeetingInfo createFromParcel(Parcel in) {
            return new MeetingInfo(in);
        }

        @Override
        public MeetingInfo[] newArray(int size) {
            return new MeetingInfo[size];
        }
    };

    // fastjson calls this for each JSON key with no declared field; a repeated key overwrites the
    // earlier value.
    @Override
    public void processExtra(String key, Object value) {
        extras.put(key, value);
    }

    // unwrapped makes fastjson write each extras entry as a top-level property beside the declared
    // fields instead of under an "extras" key, so unknown server fields round-trip.
    @JSONField(unwrapped = true)
    public Map<String, Object> getExtras() {
        return extras;
    }

    public String getMeetId() {
        return meetId;
    }

    public void setMeetId(String meetId) {
        this.meetId = meetId;
    }

    // 入会信息里的会议号, 没有时用 meetId
    public String getMeetingId() {
        // Falls back so records that carry only meetId still yield an id; when both are null the
        // result is null.
        return meetingId != null ? meetingId : meetId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getGmtCreate() {
        // Never null: a missing timestamp becomes an empty string, so callers need no null check.
        return gmtCreate != null ? gmtCreate : "";
    }

    public void setGmtCreate(String gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    public boolean isMicOn() {
        return micOn;
    }

    public void setMicOn(boolean micOn) {
        this.micOn = micOn;
    }

    public boolean isVideoOn() {
        return videoOn;
    }

    public void setVideoOn(boolean videoOn) {
        this.videoOn = videoOn;
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public void setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
    }

    public boolean isFloatWindow() {
        return floatWindow;
    }

    public void setFloatWindow(boolean floatWindow) {
        this.floatWindow = floatWindow;
    }
}
