/*
 * Holds the image details a large-image view needs, on top of the inherited file fields, and
 * carries them through Android parcels. Writing puts the parent's data first and then five ints.
 * Reading rebuilds a parent object with the parent's creator, copies its fields into a new image
 * object, and then reads the five ints in the same order.
 */
package im.xinda.youdu.sdk.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 大图界面显示的信息
 */

public class UIImageInfo extends UIFileInfo implements Parcelable {
    private int width;
    private int height;
    private boolean isGif;
    private boolean isOriginal;
    private boolean isSticker;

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

    public boolean isGif() {
        return isGif;
    }

    public void setGif(boolean gif) {
        isGif = gif;
    }

    public boolean isOriginal() {
        return isOriginal;
    }

    public void setOriginal(boolean original) {
        isOriginal = original;
    }

    public boolean isSticker() {
        return isSticker;
    }

    public void setSticker(boolean sticker) {
        isSticker = sticker;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's data must come first, because CREATOR reads it with the parent's creator
        // before reading any image value.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        // Each flag is stored as the int 1 or 0, and reading treats only 1 as true.
        dest.writeInt(this.isGif ? 1 : 0);
        dest.writeInt(this.isOriginal ? 1 : 0);
        dest.writeInt(this.isSticker ? 1 : 0);
    }

    public static final Creator<UIImageInfo> CREATOR = new Creator<UIImageInfo>() {
        @Override
        public UIImageInfo createFromParcel(Parcel source) {
            // This consumes the parent's part of the parcel, so the next readInt returns the
            // width.
            UIFileInfo info = UIFileInfo.CREATOR.createFromParcel(source);
            UIImageInfo info1 = new UIImageInfo();
            info1.setName(info.getName());
            info1.setSize(info.getSize());
            info1.setPath(info.getPath());
            info1.setId(info.getId());
            info1.setQiniuFile(info.isQiniuFile());
            info1.setSvrType(info.getSvrType());
            // These reads must match the write order exactly: width, height, gif, original,
            // sticker.
            info1.setWidth(source.readInt());
            info1.setHeight(source.readInt());
            info1.setGif(source.readInt() == 1);
            info1.setOriginal(source.readInt() == 1);
            info1.setSticker(source.readInt() == 1);
            return info1;
        }

        @Override
        public UIImageInfo[] newArray(int size) {
            return new UIImageInfo[size];
        }
    };
}
