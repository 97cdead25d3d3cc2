/*
 * Video metadata on top of the file info: duration, width and height. It travels through a Parcel
 * by writing the parent's fields first and the three ints after, and reads them back in that same
 * order.
 */
package im.xinda.youdu.sdk.item;

import android.os.Parcel;
import android.os.Parcelable;

public class UIVideoInfo extends UIFileInfo implements Parcelable {
    private int len;
    private int width;
    private int height;

    public UIVideoInfo() {
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public static final Parcelable.Creator<UIVideoInfo> CREATOR = new Parcelable.Creator<UIVideoInfo>() {
        @Override
        public UIVideoInfo createFromParcel(Parcel source) {
            // Reads the parent's fields with the parent creator, which must consume exactly what
            // the parent wrote so the three ints below line up. Only name, size, path and id are
            // copied over.
            UIFileInfo uiFileInfo = UIFileInfo.CREATOR.createFromParcel(source);

            UIVideoInfo uiVideoInfo = new UIVideoInfo();
            uiVideoInfo.setName(uiFileInfo.getName());
            uiVideoInfo.setSize(uiFileInfo.getSize());
            uiVideoInfo.setPath(uiFileInfo.getPath());
            uiVideoInfo.setId(uiFileInfo.getId());

            uiVideoInfo.setLen(source.readInt());
            uiVideoInfo.setWidth(source.readInt());
            uiVideoInfo.setHeight(source.readInt());
            return uiVideoInfo;
        }

        @Override
        public UIVideoInfo[] newArray(int size) {
            return new UIVideoInfo[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields first, then len, width, height. createFromParcel reads in this order, so
        // both must change together.
        super.writeToParcel(dest, flags);
        dest.writeInt(len);
        dest.writeInt(width);
        dest.writeInt(height);
    }
}
