/*
 * Search result that wraps one department record; it is ordered by the match result inherited from
 * SearchItem.
 */
package im.xinda.youdu.sdk.datastructure.searchresult;

import im.xinda.youdu.sdk.datastructure.tables.OrgDeptInfo;

public class SearchDeptItem extends SearchItem {

    private OrgDeptInfo orgDeptInfo;

    public OrgDeptInfo getOrgDeptInfo() {
        return orgDeptInfo;
    }

    public void setOrgDeptInfo(OrgDeptInfo deptInfo) {
        this.orgDeptInfo = deptInfo;
    }

}
