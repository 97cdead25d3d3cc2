/*
 * Models a UserDepartment-type list row showing a user's department full name and job, tagged with
 * the localized departments label. create() builds it and then applies clickable, left and
 * showBackground, which the constructor does not take.
 */
package im.xinda.youdu.ui.adapter.items

import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.base.Item

class UserDepartmentItem(
        val entId: Int,
        val deptId: Long,
        val departmentFullName: String?,
        val job: String?,
        val showTag: Boolean

        ) : Item(LanguageUtil.getString(R.string.departments)) {
    /**
     * left defaults to true; create() overwrites it with its own argument, which is also true by
     * default.
     */
    var left: Boolean = true

    init {
        this.type = Type.UserDepartment
    }

    companion object {
        fun create(entId: Int,
                   deptId: Long,
                   departmentFullName: String?,
                   job: String?,
                   clickable: Boolean = true,
                   showTag: Boolean = true,
                   left: Boolean = true,
                   showBackground: Boolean = true): UserDepartmentItem {
            return UserDepartmentItem(entId, deptId, departmentFullName, job, showTag).also {
                it.clickable = clickable
                it.left = left
                it.showBackground = showBackground
            }
        }
    }

}
