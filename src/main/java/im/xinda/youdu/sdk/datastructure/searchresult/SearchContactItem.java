/*
 * A search result row for one contact, holding the user record, an optional display name and a
 * match offset. The accessors fall back when the record or the name is missing.
 */
package im.xinda.youdu.sdk.datastructure.searchresult;

import im.xinda.youdu.sdk.datastructure.tables.UserInfo;

public class SearchContactItem extends SearchItem {

    private UserInfo userInfo;

    // 显示名(可能是备注名或带企业名), 为空时用用户中文名
    private String name;

    private int matchOffset = 0;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Returns 0 when no user record is set.
     */
    public long getUserGid() {
        return userInfo != null ? userInfo.getGid() : 0;
    }

    /**
     * Falls back to the Chinese name only when name is null. An empty name is returned as it is,
     * and with neither a name nor a record the result is null.
     */
    public String getName() {
        if (name == null && userInfo != null) {
            return userInfo.getChsName();
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMatchOffset() {
        return matchOffset;
    }

    public void setMatchOffset(int matchOffset) {
        this.matchOffset = matchOffset;
    }

}
