/*
 * Local copy of a user, stored in t_local_user, that extends UserInfo with one extra positionInfo
 * column. The copying constructor moves fields over one setter at a time, and fills positionInfo
 * from the source's getDisplayPosition().
 */
package im.xinda.youdu.sdk.datastructure.tables;

import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;

@Table(name="t_local_user")
public class LocalUser extends UserInfo {

    @Column(column = "positionInfo")
    private String positionInfo;  //职位信息

    public LocalUser() {
        super();
    }

    /**
     * Only the fields set below are copied. Any other UserInfo field keeps its default value in
     * the new object.
     */
    public LocalUser(UserInfo userInfo) {
        super();
        this.setAccount(userInfo.getAccount());
        this.setPositionInfo(userInfo.getDisplayPosition());
        this.setChsName(userInfo.getChsName());
        this.setCustomAttr(userInfo.getCustomAttr());
        this.setCustomAttrFields(userInfo.getCustomAttrFields());
        this.setDeleted(userInfo.isDeleted());
        this.setEmail(userInfo.getEmail());
        this.setEngName(userInfo.getEngName());
        this.setFake(userInfo.isFake());
        this.setGender(userInfo.getGender());
        this.setGid(userInfo.getGid());
        this.setMobile(userInfo.getMobile());
        this.setPhone(userInfo.getPhone());
    }

    public String getPositionInfo() {
        return positionInfo;
    }


    public void setPositionInfo(String positionInfo) {
        this.positionInfo = positionInfo;
    }


}
