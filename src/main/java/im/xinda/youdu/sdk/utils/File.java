/*
 * Serializable record for a file or attachment: database id, path, length and time, plus message,
 * session and list-display data such as the section-header and collected flags. An instance is
 * built from raw values or from a java.io.File on disk. Natural ordering sorts by time, newest
 * first. The display name falls back to the last path segment when no name was set.
 */
package im.xinda.youdu.sdk.utils;

import im.xinda.youdu.sdk.lib.utils.StringUtils;

import java.io.Serializable;

public class File implements Serializable, Comparable {
    /**
     * 文件在数据库中的id
     * */
    public long id;
    /**
     * 文件路径
     * */
    public String path;
    public long len;
    public long time;
    private long msgId;
    public long messageAttachmentId;
    public String sessionId;
    private int timeType = -1;

    private boolean isSectionHeader = false;
    private boolean isCollected;
    public boolean nativeFile;
    private String name;
    public boolean isFile;

    private String fileId;
    private String sender;
    private int fileState;

    public File(final long _id, final String _path, final long _len, final long _time) {
        id = _id;
        path = _path;
        len = _len;
        time = _time;
    }

    /**
     * Path, size and modification time come from the disk file; id stays 0.
     */
    public File(java.io.File file, final boolean _isFile) {
        path = file.getPath();
        len = file.length();
        time = file.lastModified();
        isFile = _isFile;
    }

    /**
     * A path-only instance: id, len and time are all 0.
     */
    public File(final String path) {
        this(0, path, 0, 0);
    }

    @Override
    public String toString(){
        final StringBuilder sb = new StringBuilder();

        sb.append("file:[id:").append(id).append(", path:").append(path).append(", len:").append(len).append(", time:").append(time).append("]");

        return sb.toString();
    }

    /**
     * The suffix includes the dot and comes from the path, e.g. "/a/b.txt" gives ".txt" and no dot
     * gives "". Unlike getNameSuffix, it ignores any name set through setName.
     */
    public String getSuffix() {
        int index = path.lastIndexOf(".");
        return index == -1 ? "" : path.substring(index);
    }

    /**
     * Goes through getName(), so a name set with setName decides the suffix: name "report.pdf"
     * gives ".pdf" whatever the path is.
     */
    public String getNameSuffix() {
        int index = getName().lastIndexOf(".");
        return index == -1 ? "" : getName().substring(index);
    }

    /**
     * A non-empty explicit name wins. Otherwise this returns the text after the last '/', e.g.
     * "/sd/x.jpg" gives "x.jpg"; a path with no '/' gives "", not the path.
     */
    public String getName() {
        if (!StringUtils.isEmptyOrNull(name)) return name;
        int index = this.path.lastIndexOf("/");
        return index == -1 ? "" : path.substring(index + 1);
    }

    public void setName(final String name) {
        this.name = name;
    }

    public long getMessageAttachmentId() {
        return messageAttachmentId;
    }

    public void setMessageAttachmentId(long messageAttachmentId) {
        this.messageAttachmentId = messageAttachmentId;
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

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public boolean isSectionHeader() {
        return isSectionHeader;
    }

    public void setSectionHeader(boolean sectionHeader) {
        isSectionHeader = sectionHeader;
    }

    public boolean isCollected() {
        return isCollected;
    }

    public void setCollected(boolean collected) {
        isCollected = collected;
    }

    /**
     * Descending by time: when the other file is newer this returns 1, so a sort puts the newest
     * first. A non-File argument throws ClassCastException.
     */
    public int compareTo(Object oj) {
        long otherTime = ((File)oj).time;
        return otherTime > time ? 1 : (otherTime < time ? -1 : 0);
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public int getFileState() {
        return fileState;
    }

    public void setFileState(int fileState) {
        this.fileState = fileState;
    }
}
