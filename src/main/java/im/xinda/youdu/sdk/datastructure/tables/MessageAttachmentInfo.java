/*
 * One row per attached file, keyed by session and message id. It carries the message's sender and
 * time and the file's metadata. Every field maps to the column of the same name through the xutils
 * annotations. The setters store whatever they are given, with no checks or conversions.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;

import java.io.Serializable;

// 消息里的附件(图片/视频/语音/文件), 用于聊天文件、图片墙和空间清理; (sessionId, msgId) 唯一索引
@Table(name = "t_msg_attachment")
public class MessageAttachmentInfo implements Serializable {

    /**
     * Auto-increment row id. It is separate from the (sessionId, msgId) unique index, which is
     * what identifies the attachment.
     */
    @Id(column = "id")
    private long id;

    @Column(column = "sessionId")
    private String sessionId;

    @Column(column = "msgId")
    private long msgId;

    /**
     * A long gid of the message's sender, stored as it is given.
     */
    @Column(column = "senderId")
    private long senderId;

    @Column(column = "msgTime")
    private long msgTime;

    /**
     * fileId identifies the stored file. displayName is kept apart as the name to show, so the two
     * can differ.
     */
    @Column(column = "fileId")
    private String fileId;

    @Column(column = "displayName")
    private String displayName;

    /**
     * Held as a long, so lengths beyond the int range still fit.
     */
    @Column(column = "fileLength")
    private long fileLength;

    // MsgSegmentBase.ContentType 的值
    @Column(column = "fileType")
    private int fileType;

    /**
     * Width and height are plain ints that default to 0. A row saved without sizes, such as one
     * for a file or a voice clip, keeps 0 here.
     */
    @Column(column = "width")
    private int width;

    @Column(column = "height")
    private int height;

    // 视频/语音时长(秒)
    @Column(column = "voiceDuration")
    private int voiceDuration;

    /**
     * Stored in the boolean column isGif. The bean accessors are isGif() and setIsGif(), so their
     * names do not follow the usual pattern for a field called isGif.
     */
    @Column(column = "isGif")
    private boolean isGif;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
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

    public int getVoiceDuration() {
        return voiceDuration;
    }

    public void setVoiceDuration(int voiceDuration) {
        this.voiceDuration = voiceDuration;
    }

    public boolean isGif() {
        return isGif;
    }

    /**
     * Named setIsGif rather than setGif, to pair with the field name as it stands.
     */
    public void setIsGif(boolean isGif) {
        this.isGif = isGif;
    }
}
