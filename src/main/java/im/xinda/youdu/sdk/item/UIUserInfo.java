/*
 * Holds one group member's display data: the member's UserInfo plus a sort key, sort position, job
 * title and search data. The sort key is derived lazily from the UserInfo by resetPinYin, so
 * setUserInfo must be called before it.
 */
package im.xinda.youdu.sdk.item;

import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.Utils;

/**
 * 群成员的信息
 */
public class UIUserInfo {

    private UserInfo userInfo;

    /**
     * Sort key from Utils.getPinyinForSort; set only by resetPinYin.
     */
    private String pinyin;

    private int sortId;

    private String position;//职位

    private SearchInfo searchInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public String getPinyin() {
        return pinyin;
    }

    private void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    /**
     * Fills the sort key only while it is null or empty, so a later change of userInfo does not
     * refresh it. The Chinese name is used unless empty, then the account, e.g. an empty name with
     * account "lee" sorts by "lee".
     */
    public void resetPinYin() {
        if (StringUtils.isEmptyOrNull(pinyin)) {
            pinyin = Utils.getPinyinForSort(StringUtils.isEmptyOrNull(userInfo.getChsName()) ? userInfo.getAccount() : userInfo.getChsName());
        }
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public SearchInfo getSearchInfo() {
        return searchInfo;
    }

    public void setSearchInfo(SearchInfo searchInfo) {
        this.searchInfo = searchInfo;
    }
}
