/*
 * Immutable search index entry that pairs a user gid with account text and its header, stored in
 * the columns visibleName and accountHeader. The account serves as the visible name, and hashing
 * and equality depend only on gid.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.NoAutoIncrement;

import java.io.Serializable;

public class UserSearchIndexByAccount implements UserSearchIndex, Serializable {
    @Id(column = "gid")
    @NoAutoIncrement
    private final long m_gid;
    @Column(column = "visibleName")
    private final String account;
    @Column(column = "accountHeader")
    private final String accountHeader;

    /**
     * Arguments are stored as given, including null, unlike UserSearchIndexByHeader, which
     * replaces null with "".
     */
    public UserSearchIndexByAccount(long gid, String accountVisible, String accountHeader) {
        this.m_gid       = gid;
        this.account = accountVisible;
        this.accountHeader  = accountHeader;
    }

    public UserSearchIndexByAccount() {
        this.m_gid       = 0;
        this.account = "";
        this.accountHeader  = "";
    }

    @Override
    public long getGid() {
        return m_gid;
    }

    @Override
    public String getVisibleName() {
        return account;
    }

    public String getAccountHeader() {
        return accountHeader;
    }

    /**
     * The cast keeps the low 32 bits of gid, so a gid below 2^31 hashes to itself.
     */
    @Override
    public int hashCode() {
        return (int) m_gid;
    }

    /**
     * Compares hash codes, that is, the truncated gids of both objects; a null argument throws
     * NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        return this.hashCode() == o.hashCode();
    }
}
