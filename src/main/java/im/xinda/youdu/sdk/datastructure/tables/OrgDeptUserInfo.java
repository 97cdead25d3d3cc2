/*
 * One user's place in one department: user gid, department id, position text, position weight and
 * sort order, plus a department name. createByDbModel fills every field except deptName from a
 * query row, so the name has to be set separately through its setter.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import im.xinda.youdu.sdk.lib.xutils.db.table.DbModel;

import java.io.Serializable;

public class OrgDeptUserInfo implements Serializable {

    private long gid;
    private long deptId;
    /**
     * Not read by createByDbModel, so it stays null unless setDeptName is called.
     */
    private String deptName;
    private String position;
    private int posWeight;
    private int sortId;

    /**
     * Each value is copied only when the model has it. Missing numeric columns stay 0 and a
     * missing position stays null; dbModel must not be null.
     */
    public static OrgDeptUserInfo createByDbModel(DbModel dbModel) {

        OrgDeptUserInfo orgDeptUserInfo = new OrgDeptUserInfo();

        if (!dbModel.isEmpty("gid")) {
            orgDeptUserInfo.setGid(dbModel.getLong("gid"));
        }

        if (!dbModel.isEmpty("deptId")) {
            orgDeptUserInfo.setDeptId(dbModel.getLong("deptId"));
        }

        if (!dbModel.isEmpty("position")) {
            orgDeptUserInfo.setPosition(dbModel.getString("position"));
        }

        if (!dbModel.isEmpty("posWeight")) {
            orgDeptUserInfo.setPosWeight(dbModel.getInt("posWeight"));
        }

        if (!dbModel.isEmpty("sortId")) {
            orgDeptUserInfo.setSortId(dbModel.getInt("sortId"));
        }

        return orgDeptUserInfo;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public long getDeptId() {
        return deptId;
    }

    public void setDeptId(long deptId) {
        this.deptId = deptId;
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

    public int getPosWeight() {
        return posWeight;
    }

    public void setPosWeight(int posWeight) {
        this.posWeight = posWeight;
    }
}
