/*
 * Wraps a department record as a tree node and flattens it into a list of rows over two levels.
 * The rows are this node's own users, then one row per child department, and for an expanded child
 * also that child's users and sub-departments. size() counts the visible rows, get() maps a row
 * index back to a tagged item, and expand() marks a child as expanded and returns the index of its
 * row. Assigning departments recomputes uiSize. initDepartment builds the subtree at every depth,
 * while init and initChild rebuild only two levels and reuse existing child nodes by deptId.
 */
package im.xinda.youdu.sdk.item

class UIDepartmentNode constructor(private var uiDepartmentInfo: UIDepartmentInfo) : Comparable<UIDepartmentNode> {
    companion object {
        /**
         * Tags returned as the first element of get(): USER and DEPARTMENT belong directly to this
         * node, and the SECOND_ tags belong to an expanded child.
         */
        const val USER = 0
        const val SECOND_USER = 2
        const val DEPARTMENT = 1
        const val SECOND_DEPARTMENT = 3

        fun create(uiDepartmentInfo: UIDepartmentInfo): UIDepartmentNode {
            // Builds nodes at every depth through initDepartment, whereas init refreshes only two
            // levels.
            return UIDepartmentNode(uiDepartmentInfo).apply { initDepartment() }
        }
    }

    var expand = false


    /**
     * Number of visible rows, equal to size(0, 2); it is refreshed whenever departments is
     * assigned or expand(deptId) runs.
     */
    var uiSize = 0

    var departments: List<UIDepartmentNode>? = null
        set(value) {
            field = value
            updateUISize()
        }

    fun getUIDepartmentInfo(): UIDepartmentInfo {
        return uiDepartmentInfo
    }

    val users: ArrayList<UISimpleUserInfo>?
        get() = uiDepartmentInfo.users

    private fun foldAll() {
        expand = false

        departments?.forEachIndexed { _, uiDepartmentNode ->
            uiDepartmentNode.foldAll()
        }
        updateUISize()
    }

    fun updateUISize() {
        uiSize = size(0, 2)
    }

    fun userSize() = uiDepartmentInfo.userSize

    private fun departmentSize() = departments?.size ?: 0

    fun entId() = uiDepartmentInfo.entId

    fun deptId() = uiDepartmentInfo.deptId

    fun sortId() = uiDepartmentInfo.sortId

    fun parentId() = uiDepartmentInfo.parentId

    fun name() = uiDepartmentInfo.name

    fun size(now: Int, maxDeep: Int): Int {
        // Only the root call (now 0) counts a collapsed node, so a collapsed child contributes
        // nothing beyond its own row.
        if (!expand && now != 0) return 0
        if (now >= maxDeep) return 0

        var size = userSize()

        departments?.forEachIndexed { _, uiDepartmentNode ->

            val childSize = uiDepartmentNode.size(now + 1, maxDeep) + 1

            size += childSize
        }

        return size
    }

    operator fun get(position: Int): Pair<Int, Any> {
        if (position < 0) throw IndexOutOfBoundsException("position:$position < 0")

        val userSize = userSize()
        if (position < userSize) {
            // Assumes users is non-null whenever userSize is positive.
            return Pair(USER, users!![position])
        }

        var pos = position - userSize
        departments!!.forEach {
            val size = it.size(1, 2)
            // A child spans its own row plus size further rows. In the example above, position 5
            // leaves pos 2, which lands in the first child and returns that child's user at index
            // 1; position 7 reaches the collapsed child's row.
            if (pos < size + 1) {
                when {
                    pos == 0 -> return Pair(DEPARTMENT, it)
                    else -> {
                        --pos
                        val userSize2 = it.userSize()
                        if (pos < userSize2) {
                            return Pair(SECOND_USER, it.users!![pos])
                        }
                        return Pair(SECOND_DEPARTMENT, it.departments!![pos - userSize2])
                    }
                }
            }
            pos -= size + 1
        }
        throw IndexOutOfBoundsException("position:$position is too large, user:" + userSize +
                ", department:" + this.departments!!.size + ", pos:" + pos)
    }

    fun init(uiDepartmentInfo: UIDepartmentInfo) {
        this.uiDepartmentInfo = uiDepartmentInfo
        initChild(0, 2)
    }

    private fun initChild(now: Int, deep: Int) {
        if (now >= deep) return
        if (uiDepartmentInfo.departmentSize > 0) {
            // Existing nodes are matched by deptId, so a reused node keeps its expand state.
            val departmentNodes = departments?.run { this } ?: ArrayList()
            val newList = ArrayList<UIDepartmentNode>(uiDepartmentInfo.departmentSize)
            uiDepartmentInfo.departments!!.forEachIndexed { _, uiDepartmentInfo ->
                var containNode = departmentNodes.find { it.deptId() == uiDepartmentInfo.deptId }

                if (containNode == null) {
                    containNode = UIDepartmentNode(uiDepartmentInfo)
                } else {
                    containNode.uiDepartmentInfo = uiDepartmentInfo
                }
                newList.add(containNode)

                containNode.initChild(now + 1, deep)
            }
            // Assigning through the setter recomputes uiSize after every child has been rebuilt.
            departments = newList
        } else {
            departments = null
        }
    }

    fun initDepartment() {
        if (uiDepartmentInfo.departmentSize > 0) {
            val newList = ArrayList<UIDepartmentNode>(uiDepartmentInfo.departmentSize)
            uiDepartmentInfo.departments!!.forEachIndexed { _, uiDepartmentInfo ->
                val node = UIDepartmentNode(uiDepartmentInfo)
                node.initDepartment()
                newList.add(node)
            }
            departments = newList
        }
    }

    private fun getDeptPosition(deptId: Long): Pair<Int, UIDepartmentNode>? {
        var pos = userSize()
        if (departmentSize() > 0) {
            departments!!.forEachIndexed { _, uiDepartmentNode ->
                if (uiDepartmentNode.deptId() == deptId) {
                    return Pair(pos, uiDepartmentNode)
                }

                // Each expanded child that comes earlier adds its users and sub-department rows,
                // the same count as size(1, 2) in get. The result is therefore the index of the
                // department row. Only direct children are searched.
                pos += (if (uiDepartmentNode.expand) uiDepartmentNode.size(0, 1) else 0) + 1
            }
        }
        return null
    }

    fun expand(deptId: Long): Int {
        getDeptPosition(deptId)?.let {
            it.second.expand = true
            updateUISize()
            // Returns the department's row index, or -1 when deptId is not a direct child.
            return it.first
        }
        return -1
    }

    override fun compareTo(other: UIDepartmentNode): Int {
        return this.uiDepartmentInfo.compareTo(other.uiDepartmentInfo)
    }

}
