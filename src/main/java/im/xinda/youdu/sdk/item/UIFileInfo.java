/*
 * Holds a file attachment's display state: size, name, id, local path, server flags, download
 * percent and a State. It can be passed between Android components as a Parcelable. To tell
 * whether the file is downloading or already on disk, it consults the attachment downloader and
 * the attachment model.
 */
package im.xinda.youdu.sdk.item;

import android.os.Parcel;
import android.os.Parcelable;

import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.loader.AttachmentDownloader;
import im.xinda.youdu.sdk.model.AppModel;

/**
 * 包含界面显示的一些东西
 */

public class UIFileInfo implements Parcelable {
    private int size;
    private String name;
    private String id;
    private boolean isQiniuFile;
    private String path;

    private int percent;
    private int svrType;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. percent and state are not
     * in the parcel, so a rebuilt object has percent 0 and a null state.
     */
    public static final Creator<UIFileInfo> CREATOR = new Creator<UIFileInfo>() {
        @Override
        public UIFileInfo createFromParcel(Parcel source) {
            UIFileInfo info = new UIFileInfo();
            info.setSize(source.readInt());
            info.setName(source.readString());
            info.setId(source.readString());
            info.setPath(source.readString());
            info.setQiniuFile(source.readInt() == 1);
            info.setSvrType(source.readInt());
            return info;
        }

        @Override
        public UIFileInfo[] newArray(int size) {
            return new UIFileInfo[size];
        }
    };

    public enum State {
        PENDING,        //未处理
        DOWNLOADING,    //下载中
        NOT_IN_SERVER,  //在群共享的会话中，但文件不在群共享中
        FAILED,     //计算加密码或确认失败
        EXITS       //文件存在
    }

    private State state;

    public boolean isValidFile() {
        // An id is valid only when it is non-null and at least one character long.
        return id != null && id.length() > 0;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        // Returns an empty string in place of null, so callers get a non-null value.
        return StringUtils.isEmptyOrNull(path) ? "" : path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDownloading() {
        // Counts as downloading when the state says so or when the downloader already has this id
        // in line, even if state has not been updated.
        return state == State.DOWNLOADING || AttachmentDownloader.getInstance().isAlreadyInLine(id);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isQiniuFile() {
        return isQiniuFile;
    }

    public void setQiniuFile(boolean qiniuFile) {
        isQiniuFile = qiniuFile;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getSvrType() {
        return svrType;
    }

    public void setSvrType(int svrType) {
        this.svrType = svrType;
    }

    //查询本地文件是否存在
    public boolean isFileExist() {
        // When no path is known, it asks the attachment model for the file by id and stores the
        // returned path. Later calls and getPath then reuse it.
        if (StringUtils.isEmptyOrNull(path)) {
            path = AppModel.getModelMgr().getAttachmentModel().requestFile(id).getFilePath();
        }
        return FileUtils.isFileExists(path);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.size);
        dest.writeString(name);
        dest.writeString(id);
        dest.writeString(path);
        // The boolean is written as 1 or 0 because the creator reads it back with readInt and
        // compares it with 1.
        dest.writeInt(this.isQiniuFile ? 1 : 0);
        dest.writeInt(this.svrType);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
