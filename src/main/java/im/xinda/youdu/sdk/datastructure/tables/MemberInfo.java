/*
 * One membership row linking a session id to a member gid, stored through the xutils annotations.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;

import java.io.Serializable;

// 会话成员: 每行一个 (sessionId, gid)
@Table(name = "members")
public class MemberInfo implements Serializable {

    @Id(column = "id")
    private long id;

    @Column(column = "sessionId")
    private String sessionId;

    @Column(column = "gid")
    private long gid;

    /**
     * Leaves every field at its default: id 0, sessionId null, gid 0.
     */
    public MemberInfo() {
    }

    public MemberInfo(String sessionId, long gid) {
        this.sessionId = sessionId;
        this.gid = gid;
    }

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

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }
}
