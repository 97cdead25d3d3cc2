/*
 * Immutable row of the UserSearchIndexByHeader table that links a user gid to its visible name and
 * pinyin header text. The no-argument constructor fills in 0 and empty strings, and the full
 * constructor replaces null strings with "", so neither string getter returns null. Hashing and
 * equality rest on gid alone.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.NoAutoIncrement;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "UserSearchIndexByHeader")
public class UserSearchIndexByHeader implements UserSearchIndex, Serializable {
    @Id(column = "gid")
    @NoAutoIncrement
    private final long m_gid;
    @Column(column = "visibleName")
    private final String m_visibleName;
    @Column(column = "pinyinHeader")
    private final String m_pinyinHeader;

    public UserSearchIndexByHeader() {
        this.m_gid          = 0;
        this.m_visibleName  = "";
        this.m_pinyinHeader = "";
    }

    public UserSearchIndexByHeader(long gid, String visibleName, String pinyinHeader) {
        this.m_gid          = gid;
        this.m_visibleName  = visibleName == null ? "" : visibleName;
        this.m_pinyinHeader = pinyinHeader == null ? "" : pinyinHeader;
    }

    @Override
    public long getGid() {
        return this.m_gid;
    }

    @Override
    public String getVisibleName() {
        return this.m_visibleName;
    }

    public String getPinyinHeader() {
        return this.m_pinyinHeader;
    }

    /**
     * The cast keeps the low 32 bits of gid, so two gids that differ only above bit 31 get the
     * same hash.
     */
    @Override
    public int hashCode() {
        return (int) this.m_gid;
    }

    /**
     * Two objects count as equal when their hash codes match, so the result depends only on the
     * truncated gids.
     */
    @Override
    public boolean equals(Object o) {
        return this.hashCode() == o.hashCode();
    }
}
