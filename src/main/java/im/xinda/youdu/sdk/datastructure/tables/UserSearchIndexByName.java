/*
 * Immutable row of the UserSearchIndexByName table that links a user gid to its visible name and
 * full pinyin name. The full constructor stores null strings as given, so the getters can return
 * null, while the no-argument constructor fills in 0 and "". Hashing and equality rest on gid
 * alone.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.NoAutoIncrement;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "UserSearchIndexByName")
public class UserSearchIndexByName implements UserSearchIndex, Serializable {
    @Id(column = "gid")
    @NoAutoIncrement
    private final long m_gid;
    @Column(column = "visibleName")
    private final String m_visibleName;
    @Column(column = "pinyinName")
    private final String m_pinyinName;

    public UserSearchIndexByName() {
        this.m_gid          = 0;
        this.m_visibleName  = "";
        this.m_pinyinName   = "";
    }

    public UserSearchIndexByName(long gid, String visibleName, String pinyinName) {
        this.m_gid          = gid;
        this.m_visibleName  = visibleName;
        this.m_pinyinName   = pinyinName;
    }

    @Override
    public long getGid() {
        return this.m_gid;
    }

    @Override
    public String getVisibleName() {
        return this.m_visibleName;
    }

    public String getPinyinName() {
        return this.m_pinyinName;
    }

    /**
     * The cast keeps the low 32 bits of gid, so a gid below 2^31 hashes to itself.
     */
    @Override
    public int hashCode() {
        return (int) this.m_gid;
    }

    /**
     * Compares hash codes, that is, the truncated gids; a null argument throws
     * NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        return this.hashCode() == o.hashCode();
    }
}
