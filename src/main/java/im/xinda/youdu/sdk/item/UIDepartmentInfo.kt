/*
 * Department tree node built from an OrgDeptInfo row, holding its users and child departments.
 * create copies the row's scalar fields but leaves both lists null for later filling. The size
 * getters treat a null list as empty, and findDepartment walks the tree through the departments
 * lists. compareTo orders siblings by sortId, and clone gives a shallow copy.
 */
package im.xinda.youdu.sdk.item

import im.xinda.youdu.sdk.datastructure.tables.OrgDeptInfo
import im.xinda.youdu.sdk.lib.utils.StringUtils

import java.io.Serializable
import java.util.ArrayList

class UIDepartmentInfo : Serializable, Cloneable, Comparable<UIDepartmentInfo> {
    // 组织架构 id
    var deptId: Long = 0

    // 公司 id
    var entId: Int = 0

    // 父组织架构 id
    var parentId: Long = 0

    // 组织架构名称
    var name: String = ""

    // 排序号
    var sortId: Int = 0

    // 组织架构用户
    var users: ArrayList<UISimpleUserInfo>? = null

    // 子组织架构
    var departments: ArrayList<UIDepartmentInfo>? = null

    // 是否有联系人或者组织
    fun hasUserOrDepartment(): Boolean {
        // Null lists count as zero, so a node with neither list set returns false.
        return userSize + departmentSize > 0
    }

    // 联系人数量
    val userSize: Int get() {
        return if (users == null) 0 else users!!.size
    }

    // 子组织架构数量
    val departmentSize: Int get() {
        return if (departments == null) 0 else departments!!.size
    }

    // 根据 deptId 查找
    fun findDepartment(deptId: Long): UIDepartmentInfo? {
        // Depth-first search: checks this node, then each child subtree in list order, returning
        // the first match or null when no node has that id.
        if (deptId == this.deptId) {
            return this
        }
        if (departments != null && !departments!!.isEmpty()) {
            for (info in departments!!) {
                val info1 = info.findDepartment(deptId)
                if (info1 != null) {
                    return info1
                }
            }
        }
        return null
    }

    companion object {
        fun create(entId: Int, orgDeptInfo: OrgDeptInfo): UIDepartmentInfo {
            val temp = UIDepartmentInfo()
            // The name is copied only when StringUtils reports deptName as non-empty; otherwise it
            // keeps the empty default.
            if (!StringUtils.isEmptyOrNull(orgDeptInfo.deptName))
                temp.name = orgDeptInfo.deptName
            temp.deptId = orgDeptInfo.deptId
            temp.parentId = orgDeptInfo.parentId
            temp.sortId = orgDeptInfo.sortId
            temp.entId = entId
            return temp
        }
    }

    /**
     * Equal sortIds give 0 and are not ordered further, for example by name.
     */
    override fun compareTo(other: UIDepartmentInfo): Int {
        // 按排序号升序
        return sortId.compareTo(other.sortId)
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): UIDepartmentInfo {
        // Object.clone copies fields shallowly, so the clone shares the same users and departments
        // lists with this node.
        return super.clone() as UIDepartmentInfo
    }
}
