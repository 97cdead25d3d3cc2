/*
 * One department membership of a user, ordered by validity, then by sort path, then by full name.
 */
package im.xinda.youdu.sdk.item

class UIUserDepartmentInfo : Comparable<UIUserDepartmentInfo> {
    var entId: Int = 0
    var deptId: Long = 0
    var job: String? = null
    var isValid: Boolean = true
    var departmentFullName: String = ""
    lateinit var sortLists: ArrayList<Int>

    override fun compareTo(other: UIUserDepartmentInfo): Int {
        // Valid entries sort before invalid ones, and sortLists must be initialized before
        // comparing.
        if (this.isValid xor other.isValid) return if (!this.isValid) 1 else -1

        // A shorter sort path comes first; equal lengths compare element by element, so [1, 4]
        // sorts before [2, 0].
        if (this.sortLists.size != other.sortLists.size) return this.sortLists.size - other.sortLists.size;

        this.sortLists.forEachIndexed { index, s ->
            if (s != other.sortLists[index]) return s - other.sortLists[index]
        }

        return this.departmentFullName.compareTo(other.departmentFullName)
    }
}
