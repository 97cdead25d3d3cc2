/*
 * Keeps avatar metadata in t_avatar_info, keyed by avatarKey, with a current fileId and a second
 * theNewFileId column. The static helpers read the key two ways: a key of only digits is parsed as
 * a numeric gid, and any other key is treated as a session.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;
import im.xinda.youdu.sdk.utils.Utils;

import java.io.Serializable;

@Table(name="t_avatar_info")
public class AvatarInfo implements Serializable {
    @Id(column = "avatarKey")
    private String avatarKey;

    @Column(column = "updateTime")
    private long updateTime;

    @Column(column = "type")
    private int type;

    @Column(column = "fileId")
    private String fileId;

    @Column(column = "theNewFileId")
    private String theNewFileId;

    /**
     * A key is a session whenever Utils.isAllDigital rejects it. For example, "12345" is not a
     * session, while "abc" is.
     */
    public static boolean isSession(String avatarKey){
        return !Utils.isAllDigital(avatarKey);
    }

    /**
     * Any parse failure leaves the result at 0. For example, "12345" gives 12345, while "abc",
     * null or a number past the long range all give 0, because the catch swallows the
     * NumberFormatException.
     */
    public static long avatarKeyToGid(String avatarKey){
        long gid = 0;
        try {
            gid = Long.parseLong(avatarKey);
        } catch (Exception e){
        }
        return gid;
    }

    public String getAvatarKey() {
        return avatarKey;
    }

    public void setAvatarKey(String avatarKey) {
        this.avatarKey = avatarKey;
    }

    /**
     * Instance shorthand that applies the static parse to this record's own key.
     */
    public long avatarKeyToGid(){
        return avatarKeyToGid(avatarKey);
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getTheNewFileId() {
        return theNewFileId;
    }

    public void setTheNewFileId(String theNewFileId) {
        this.theNewFileId = theNewFileId;
    }
}
