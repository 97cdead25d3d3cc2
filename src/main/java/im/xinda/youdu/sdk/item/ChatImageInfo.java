/*
 * Describes one image of a chat message for passing between Android components: session, message
 * id, send time and the image's UIImageInfo, plus a type and fileType set by the caller. valueOf
 * fills all but type and fileType from a ChatMsgInfo. The parcel format puts the nested
 * UIImageInfo first and the plain fields after it.
 */
package im.xinda.youdu.sdk.item;

import android.os.Parcel;
import android.os.Parcelable;

//聊天图片信息
public class ChatImageInfo implements Parcelable {
    private int fileType;
    private int type;//type 1：新消息，2：历史消息, 3:头像浏览
    private String sessionId;
    private long msgId;
    private UIImageInfo uiImageInfo;
    private long time;

    public ChatImageInfo() {
    }

    public static ChatImageInfo valueOf(ChatMsgInfo msgInfo, int idx) {
        // idx selects which image of the message is taken; type and fileType stay 0 until set.
        ChatImageInfo info = new ChatImageInfo();
        info.setSessionId(msgInfo.getSessionId());
        info.setMsgId(msgInfo.getMsgId());
        info.setTime(msgInfo.getSendTime());
        info.setUiImageInfo(msgInfo.getUiImageInfo(idx));
        return info;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getType() {
        return type;
    }

    /**
     * type 1：新消息，2：历史消息, 3:头像浏览
     */
    public void setType(int type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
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

    public UIImageInfo getUiImageInfo() {
        return uiImageInfo;
    }

    public void setUiImageInfo(UIImageInfo uiImageInfo) {
        this.uiImageInfo = uiImageInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The UIImageInfo is written inline rather than as a nested parcelable, so the reader must
        // take it first with UIImageInfo.CREATOR before the five fields in this same order.
        uiImageInfo.writeToParcel(dest, flags);
        dest.writeString(sessionId);
        dest.writeLong(msgId);
        dest.writeLong(time);
        dest.writeInt(type);
        dest.writeInt(fileType);
    }

    public static final Creator<ChatImageInfo> CREATOR = new Creator<ChatImageInfo>() {
        @Override
        public ChatImageInfo createFromParcel(Parcel source) {
            // Reading is done here through setters in the exact order writeToParcel used; reading
            // uiImageInfo anywhere but first would misalign every field after it.
            UIImageInfo uiImageInfo = UIImageInfo.CREATOR.createFromParcel(source);
            ChatImageInfo chatImageInfo = new ChatImageInfo();
            chatImageInfo.setUiImageInfo(uiImageInfo);
            chatImageInfo.setSessionId(source.readString());
            chatImageInfo.setMsgId(source.readLong());
            chatImageInfo.setTime(source.readLong());
            chatImageInfo.setType(source.readInt());
            chatImageInfo.setFileType(source.readInt());
            return chatImageInfo;
        }

        @Override
        public ChatImageInfo[] newArray(int size) {
            return new ChatImageInfo[size];
        }
    };
}
