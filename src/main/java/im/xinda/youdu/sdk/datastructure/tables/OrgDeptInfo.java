/*
 * One department row in t_dept, holding its id, parent id, name and sort order. The two child
 * lists, users and sub-departments, carry no column annotations and are filled in memory by
 * callers. createByDbModel builds a department from a query row. compareTo orders departments by
 * sortId so lists of them can be sorted.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import im.xinda.youdu.sdk.item.UIUserInfo;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.NoAutoIncrement;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;
import im.xinda.youdu.sdk.lib.xutils.db.table.DbModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "t_dept")
public class OrgDeptInfo implements Serializable,Comparable {
    @Id(column = "deptId")
    @NoAutoIncrement
    private long deptId;

    @Column(column = "parentId")
    private long parentId;

    /**
     * Starts as "" rather than null, so a department read without a name column still returns an
     * empty string.
     */
    @Column(column = "deptName")
    private String deptName = "";

    @Column(column = "sortId")
    private int sortId;

    //保存用户列表，但是只是部分用户的信息
    private List<UIUserInfo> childrenUsers;

    //保存子部门的部门列表
    private List<OrgDeptInfo> childrenDepts;

    public OrgDeptInfo() {
    }

    /**
     * Each column is copied only when present. Otherwise deptId and parentId stay 0, sortId stays
     * 0 and deptName stays "". Neither child list is touched, so both remain null.
     */
    public static OrgDeptInfo createByDbModel(DbModel dbModel) {

        OrgDeptInfo orgDeptInfo = new OrgDeptInfo();

        if (!dbModel.isEmpty("deptId")) {
            orgDeptInfo.setDeptId(dbModel.getLong("deptId"));
        }

        if (!dbModel.isEmpty("deptName")) {
            orgDeptInfo.setDeptName(dbModel.getString("deptName"));
        }

        if (!dbModel.isEmpty("sortId")) {
            orgDeptInfo.setSortId(dbModel.getInt("sortId"));
        }

        if (!dbModel.isEmpty("parentId")) {
            orgDeptInfo.setParentId(dbModel.getLong("parentId"));
        }

        return orgDeptInfo;
    }

    public long getDeptId() {
        return deptId;
    }

    public void setDeptId(long deptId) {
        this.deptId = deptId;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    /**
     * Returns null until setChildrenUsers or addChildrenUser has run.
     */
    public List<UIUserInfo> getChildrenUsers() {
        return childrenUsers;
    }

    public void setChildrenUsers(List<UIUserInfo> childrenUsers) {
        this.childrenUsers = childrenUsers;
    }

    /**
     * Returns null until setChildrenDepts has run; nothing here adds to it one item at a time.
     */
    public List<OrgDeptInfo> getChildrenDepts() {
        return childrenDepts;
    }

    public void setChildrenDepts(List<OrgDeptInfo> childrenDepts) {
        this.childrenDepts = childrenDepts;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * Creates the list on the first add, so callers need not set it first. Duplicates are not
     * checked, so adding the same user twice stores it twice.
     */
    public void addChildrenUser(UIUserInfo userInfo){
        if (childrenUsers == null){
            childrenUsers = new ArrayList<UIUserInfo>();
        }
        childrenUsers.add(userInfo);
    }

    /**
     * Orders by sortId ascending only. For example, sortIds 3 and 5 give -1. Two departments with
     * equal sortId compare as 0 even when their ids differ. Comparing instead of subtracting
     * avoids int overflow at extreme values. A non-OrgDeptInfo argument throws ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        OrgDeptInfo info = (OrgDeptInfo)another;
        if (sortId < info.getSortId()){
            return  -1;
        } else if (sortId > info.getSortId()){
            return 1;
        } else {
            return 0;
        }
    }
}
