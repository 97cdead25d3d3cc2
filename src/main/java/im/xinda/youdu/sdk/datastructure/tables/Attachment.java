/*
 * Stores one file record in the "attachment" table, keyed by file id, through the xutils column
 * annotations. State and size are kept as plain ints, so callers write AttachmentState.getValue()
 * or one of the SIZE_ constants into them. isExist then compares the stored state with READY.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name="attachment")
public class Attachment implements Serializable {

    /**
     * Primary key column, so each row stands for one file id.
     */
    @Id(column = "fileId")
    private String fileId;

    @Column(column = "filePath")
    private String filePath;

    /**
     * Holds an AttachmentState value as an int; nothing here checks the range, so any int can be
     * stored and read back.
     */
    @Column(column = "fileState")
    private int fileState;

    /**
     * Expected to hold one of the SIZE_ constants declared below.
     */
    @Column(column = "sizeType")
    private int sizeType;

    @Column(column = "attachmenType")
    private int attachmenType;//0:第一次下载资源文件,1：更新资源文件

    @Column(column = "name")
    private String name;

    public final static int SIZE_PREVIEW = 0; // 普通大小,从服务器下载的是preview大小
    public final static int SIZE_RESIZE = 1; // 缩略图
    public final static int SIZE_ORIGINAL = 2; // 原图

    /**
     * The int passed to each constant, not its ordinal, is what goes into fileState. Reordering
     * the constants is harmless, but changing a number would misread rows already saved.
     */
    public enum AttachmentState {
        READY(0),           // ready
        PENDING(1),         // 处理中
        FAILED(2),          // 失败
        VOICE_UN_PLAY(3), // 音频： 语音文件未播放
        VOICE_PLAYED(4),   // 音频： 语音文件已播放

        NOT_EXIST_IN_SVR(5),// 经过N次重新下载依然失败，该资源在服务器上找不到。
        ;

        private final int value;
        private AttachmentState(int aValue) {
            this.value = aValue;
        }
        public int getValue() {
            return value;
        }
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getFileState() {
        return fileState;
    }

    public void setFileState(int fileState) {
        this.fileState = fileState;
    }

    public int getSizeType() {
        return sizeType;
    }

    public void setSizeType(int sizeType) {
        this.sizeType = sizeType;
    }

    public int getAttachmenType() {
        return attachmenType;
    }

    public void setAttachmenType(int attachmenType) {
        this.attachmenType = attachmenType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * True only when fileState is READY (0). A freshly built record also has fileState 0, so it
     * counts as existing until some other state is set.
     */
    public boolean isExist(){
        return fileState == AttachmentState.READY.getValue();
    }
}
