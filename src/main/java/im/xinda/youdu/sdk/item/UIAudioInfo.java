/*
 * Extends the file item with a length and parcels it by appending that int after everything the
 * parent writes. Reading reverses this: the parent's creator consumes its part first, the copied
 * fields fill a new UIAudioInfo, and the trailing int becomes len.
 */
package im.xinda.youdu.sdk.item;

import android.os.Parcel;
import android.os.Parcelable;

// 语音消息, len 为时长(秒)
public class UIAudioInfo extends UIFileInfo implements Parcelable {
    private int len;

    public UIAudioInfo() {
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public static final Parcelable.Creator<UIAudioInfo> CREATOR = new Parcelable.Creator<UIAudioInfo>() {
        @Override
        public UIAudioInfo createFromParcel(Parcel source) {
            // Must run first so the Parcel position sits right after the parent's data before
            // readInt.
            UIFileInfo uiFileInfo = UIFileInfo.CREATOR.createFromParcel(source);

            UIAudioInfo uiAudioInfo = new UIAudioInfo();
            uiAudioInfo.setName(uiFileInfo.getName());
            uiAudioInfo.setSize(uiFileInfo.getSize());
            uiAudioInfo.setPath(uiFileInfo.getPath());
            uiAudioInfo.setId(uiFileInfo.getId());
            uiAudioInfo.setQiniuFile(uiFileInfo.isQiniuFile());
            uiAudioInfo.setSvrType(uiFileInfo.getSvrType());

            uiAudioInfo.setLen(source.readInt());
            return uiAudioInfo;
        }

        @Override
        public UIAudioInfo[] newArray(int size) {
            return new UIAudioInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(len);
    }
}
