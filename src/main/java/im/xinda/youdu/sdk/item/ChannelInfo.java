/*
 * Builds a channel's fields from a JSON object whose values may sit at the top level or in a
 * nested channel object, and carries those fields through a Parcel. Every value is read as a
 * string first, and numbers are then converted, with missing or unparsable numbers becoming 0. The
 * JSON constructor, the Parcel constructor and writeToParcel together define the field set.
 */
package im.xinda.youdu.sdk.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;

// 频道信息: 来自 /v4/channel/info|channel_info 的 data, 也以 JSON 缓存到 KV 表("CHANNEL")
// Parcelable.getStability() 不是数据
@JSONType(ignores = {"stability"})
public class ChannelInfo implements Parcelable {

    private String sessionId;
    private String title;
    private String description;
    private int mode;
    // 订阅人数
    private int count;

    public ChannelInfo(JSONObject data) {
        // A null object leaves every field at its default: the strings null, and mode and count 0.
        if (data == null) {
            return;
        }
        // 字段可能在 data 或其中的 channel 对象里
        Object channel = data.get("channel");
        // If channel is missing or is not an object, inner is null and only the top level is read.
        JSONObject inner = channel instanceof JSONObject ? (JSONObject) channel : null;
        setSessionId(pick(data, inner, "sessionId"));
        setTitle(pick(data, inner, "title"));
        setDescription(pick(data, inner, "description"));
        // Read as a string and then converted, so the number 3 and the string "3" both give mode
        // 3.
        String mode = pick(data, inner, "mode");
        setMode(toInt(mode));
        // Tries count, then memberCount, then subscriberCount, and stops at the first non-null
        // value. With only memberCount 12 present, count becomes 12. A present but unparsable
        // count does not fall back and becomes 0.
        String count = pick(data, inner, "count");
        if (count == null) {
            count = pick(data, inner, "memberCount");
        }
        if (count == null) {
            count = pick(data, inner, "subscriberCount");
        }
        setCount(toInt(count));
    }

    // Reads in exactly the order writeToParcel writes. The two must change together, or the fields
    // will shift.
    protected ChannelInfo(Parcel in) {
        sessionId = in.readString();
        title = in.readString();
        description = in.readString();
        mode = in.readInt();
        count = in.readInt();
    }

    // The top level wins: inner is consulted only when data has no value for the key.
    private static String pick(JSONObject data, JSONObject inner, String key) {
        String value = data.getString(key);
        if (value == null && inner != null) {
            value = inner.getString(key);
        }
        return value;
    }

    // Trims before parsing, so " 5 " gives 5. Null, non-numeric text, decimals such as "2.5" and
    // values outside the int range all give 0.
    private static int toInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(mode);
        dest.writeInt(count);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    public static final Creator<ChannelInfo> CREATOR = new Creator<ChannelInfo>() {
        @Override
        public ChannelInfo createFromParcel(Parcel in) {
            return new ChannelInfo(in);
        }

        @Override
        public ChannelInfo[] newArray(int size) {
            return new ChannelInfo[size];
        }
    };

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
