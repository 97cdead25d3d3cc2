/*
 * Holds one user row of the t_user table, mapped through the xutils annotations. The columns are
 * persisted, while the @Transient fields live only in memory. createByDbModel builds an instance
 * from a query result, and cover copies the stored columns from another instance with the same
 * gid. The display helpers fill orgDeptUserInfos on first use from the org model reached through
 * YDApiClient, cache that list on the instance, and join positions or department names with "、".
 * The enterprise id is derived from gid, so it has no column of its own.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import com.alibaba.fastjson.JSONArray;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.NoAutoIncrement;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Transient;
import im.xinda.youdu.sdk.lib.xutils.db.table.DbModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "t_user")
public class UserInfo implements Serializable {

    /**
     * Values stored in the gender column; because an int field defaults to 0, an unset gender
     * reads as MALE.
     */
    public static final int MALE = 0;
    public static final int FEMALE = 1;

    @Id(column = "gid")
    @NoAutoIncrement
    private long gid;

    @Column(column = "account")
    private String account;

    @Column(column = "chsName")
    private String chsName;

    @Column(column = "engName")
    private String engName;

    @Column(column = "gender")
    private int gender;

    @Column(column = "mobile")
    private String mobile;

    @Column(column = "email")
    private String email;

    @Column(column = "phone")
    private String phone;

    @Column(column = "deleted")
    private boolean deleted;

    @Transient
    private boolean isFake;
    @Transient
    private List<OrgDeptUserInfo> orgDeptUserInfos;
    @Transient
    private String customAttr;
    @Transient
    private JSONArray customAttrFields;


    /**
     * Divides gid by one billion in floating point, and the cast truncates toward zero. For
     * example, 2000000123 gives 2 and 999999999 gives 0, so any gid below one billion belongs to
     * enterprise 0.
     */
    public static int getEntId(long gid) {
        return (int)(gid / 1E09);
    }

    /**
     * True for any gid whose enterprise part is nonzero, including negative gids of magnitude one
     * billion or more; for example, -1500000000 gives -1.
     */
    public static boolean isOtherEnt(long gid) {
        return getEntId(gid) != 0;
    }

    /**
     * Sets only the columns that are not empty in dbModel; a missing column keeps the field
     * default (0, null or false). As a result, engName can stay null here even though setEngName
     * itself never stores null.
     */
    public static UserInfo createByDbModel(DbModel dbModel) {
        UserInfo userInfo = new UserInfo();
        if (!dbModel.isEmpty("gid")) {
            userInfo.setGid(dbModel.getLong("gid"));
        }
        if (!dbModel.isEmpty("account")) {
            userInfo.setAccount(dbModel.getString("account"));
        }
        if (!dbModel.isEmpty("chsName")) {
            userInfo.setChsName(dbModel.getString("chsName"));
        }
        if (!dbModel.isEmpty("engName")) {
            userInfo.setEngName(dbModel.getString("engName"));
        }
        if (!dbModel.isEmpty("gender")) {
            userInfo.setGender(dbModel.getInt("gender"));
        }
        if (!dbModel.isEmpty("mobile")) {
            userInfo.setMobile(dbModel.getString("mobile"));
        }
        if (!dbModel.isEmpty("email")) {
            userInfo.setEmail(dbModel.getString("email"));
        }
        if (!dbModel.isEmpty("phone")) {
            userInfo.setPhone(dbModel.getString("phone"));
        }
        if (!dbModel.isEmpty("deleted")) {
            userInfo.setDeleted(dbModel.getBoolean("deleted"));
        }

        return userInfo;
    }

    /**
     * Copies only the persisted columns, and only when u has the same gid; a different gid leaves
     * this object unchanged, and a null u throws NullPointerException. Transient data such as the
     * cached department list and the custom attributes is kept.
     */
    public void cover(UserInfo u) {
        if (this.gid != u.getGid())
            return;
        this.account = u.getAccount();
        this.chsName = u.getChsName();
        this.engName = u.getEngName();
        this.gender = u.getGender();
        this.mobile = u.getMobile();
        this.email = u.getEmail();
        this.phone = u.getPhone();
        this.deleted = u.isDeleted();
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getChsName() {
        return chsName;
    }

    public void setChsName(String chsName) {
        this.chsName = chsName;
    }

    public String getEngName() {
        return engName;
    }

    /**
     * Stores "" in place of null, so a value set through this setter is never null.
     */
    public void setEngName(String engName) {
        this.engName = engName == null ? "" : engName;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isFake() {
        return isFake;
    }

    public void setFake(boolean fake) {
        isFake = fake;
    }

    /**
     * A deptId of 0 falls back to the single highest-weight position. For any other id, the
     * memberships are loaded if needed and the positions held in that department are joined with
     * "、".
     */
    public String getDisplayPosition(long deptId){
        if(deptId==0) {
            return getDisplayPosition();
        }
        initOrgDeptUserInfo();

        List<OrgDeptUserInfo> orgDeptUserInfoList = getOrgDeptUserInfos();
        if(orgDeptUserInfoList==null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < orgDeptUserInfoList.size(); i++) {
            OrgDeptUserInfo orgDeptUserInfo = orgDeptUserInfoList.get(i);
            // Skips null or empty positions and entries for other departments. Positions are not
            // trimmed here, so a whitespace-only one is still appended. For example,
            // (7,"Manager"), (7,""), (8,"Lead") with deptId 7 gives "Manager".
            if( orgDeptUserInfo.getPosition()==null || orgDeptUserInfo.getPosition().isEmpty() || orgDeptUserInfo.getDeptId()!=deptId ) continue;
            if (sb.length() > 0) sb.append("、");
            sb.append(orgDeptUserInfo.getPosition());
        }
        return sb.toString();
    }

    // 从组织架构获取该用户的所有部门信息
    private List<OrgDeptUserInfo> getDeptUsers(){

        // Queries the org model through the YDApiClient singleton on every call; the public
        // methods reach it only through initOrgDeptUserInfo, which caches a non-empty result.
        List<OrgDeptUserInfo> orgDeptUserInfos = YDApiClient.INSTANCE.getModelManager()
                .getOrgModel().getOrgDeptUserInfosByGid(getGid());
      return orgDeptUserInfos;
    }


    /**
     * 返回权重最高的非空职位
     */
    public String getDisplayPosition() {
        initOrgDeptUserInfo();
        List<OrgDeptUserInfo> orgDeptUserInfoList = getOrgDeptUserInfos();
        if (orgDeptUserInfoList == null) return "";
        String position = "";
        // Starting at -1 lets any entry with weight 0 or more win, while an entry with a negative
        // weight is never chosen.
        int weight = -1;
        for (OrgDeptUserInfo item : orgDeptUserInfoList) {
            if (item.getPosition() == null) continue;
            String subPosition = item.getPosition().trim();
            if (StringUtils.isEmptyOrNull(subPosition)) continue;
            // The strict comparison keeps the first of equal weights: weights 3 "A", 5 "B" and 5
            // "C" give "B".
            if (item.getPosWeight() > weight) {
                weight = item.getPosWeight();
                position = subPosition;
            }
        }
        return position;

    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public List<OrgDeptUserInfo> getOrgDeptUserInfos() {
        return orgDeptUserInfos;
    }

    public void setOrgDeptUserInfos(List<OrgDeptUserInfo> orgDeptUserInfos) {
        this.orgDeptUserInfos = orgDeptUserInfos;
    }

    /**
     * @param deptId 如果不为0，则显示deptId部门；为0时显示用户所在的所有部门
     */
    public String getDisplayDepartment(int entId, long... deptId) {
        // Only the first vararg is read; further ids are ignored, and passing no id counts as 0.
        long deptIdTemp = 0;
        if (deptId.length > 0) {
            deptIdTemp = deptId[0];
        }
        //未指定deptId时显示所有部门
        if (deptIdTemp == 0) {

            return getDefaultDepartment(entId);
        }
        // Looks up the one department in the given enterprise. An unknown id yields "", and a
        // found department's name is returned untrimmed.
        OrgDeptInfo orgDeptInfo = YDApiClient.INSTANCE.getModelManager()
                .getOrgModel().getDeptById(entId, deptIdTemp);
        if (orgDeptInfo == null) return "";
        return orgDeptInfo.getDeptName();
    }


    private void initOrgDeptUserInfo() {
        List<OrgDeptUserInfo> list = this.getOrgDeptUserInfos();
        // Loads only when nothing is cached, so a list filled by setOrgDeptUserInfos or
        // addOrgDeptUserInfo is never replaced here.
        if (list == null || list.isEmpty()) {
            try {
                List<OrgDeptUserInfo> orgDeptUserInfoList = this.getDeptUsers();
                // An empty result is not stored, so the field stays as it was and the next call
                // queries the org model again.
                if (orgDeptUserInfoList.isEmpty()) return;
                this.setOrgDeptUserInfos(orgDeptUserInfoList);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    private String getDefaultDepartment(int entId) {
        initOrgDeptUserInfo();
        List<OrgDeptUserInfo> list = this.getOrgDeptUserInfos();
        if (list == null ) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            OrgDeptUserInfo orgDeptUserInfo = list.get(i);
            OrgDeptInfo deptInfo = YDApiClient.INSTANCE.getModelManager()
                    .getOrgModel().getDeptById(entId, orgDeptUserInfo.getDeptId());
            // Skips departments unknown to the org model or with blank names, and trims the names
            // it keeps. Entries are not de-duplicated, so two memberships in one department list
            // its name twice.
            if (deptInfo == null||deptInfo.getDeptName()==null ) continue;
            String subDeptName = deptInfo.getDeptName().trim();
            if(StringUtils.isEmptyOrNull(subDeptName)) continue;
            if (sb.length() > 0) sb.append("、");
            sb.append(subDeptName);
        }

        return sb.toString();
    }

    /**
     * Creates the list on first use; once it holds an entry, initOrgDeptUserInfo no longer queries
     * the org model.
     */
    public void addOrgDeptUserInfo(OrgDeptUserInfo orgDeptUserInfo) {
        if (orgDeptUserInfos == null)
            orgDeptUserInfos = new ArrayList<>();
        orgDeptUserInfos.add(orgDeptUserInfo);
    }

    public int getEntId() {
        return getEntId(gid);
    }

    public boolean isOtherEnt() {
        return isOtherEnt(gid);
    }

    public String getCustomAttr() {
        return customAttr;
    }

    public void setCustomAttr(String customAttr) {
        this.customAttr = customAttr;
    }

    public JSONArray getCustomAttrFields() {
        return customAttrFields;
    }

    public void setCustomAttrFields(JSONArray customAttrFields) {
        this.customAttrFields = customAttrFields;
    }
}
