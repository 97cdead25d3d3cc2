/*
 * A RecyclerView adapter that shows a department tree as a flat list of department and user rows,
 * and can switch from browsing to a selection mode. Each row's view type and item come from
 * root.get(position), a pair whose first value is the type and whose second is a UIDepartmentNode
 * or UISimpleUserInfo. Clicking a department toggles its expand flag and recomputes root.uiSize,
 * which changes the item count and positions. In browse mode, clicks open a department or user
 * page, or go to interruptListener if one is set. After switchToSelectMode, clicks go to
 * orgEventHelper.onSelect, and checkbox images show the states worked out by isUserSelected and
 * isDepartmentSelected.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.UIDepartmentInfo
import im.xinda.youdu.sdk.item.UIDepartmentNode
import im.xinda.youdu.sdk.item.UISimpleSessionInfo
import im.xinda.youdu.sdk.item.UISimpleUserInfo
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.sdk.utils.UiUtils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.adapter.viewholders.DepartmentSecondViewHolder
import im.xinda.youdu.ui.adapter.viewholders.DepartmentUserViewHolder
import im.xinda.youdu.ui.adapter.viewholders.DepartmentViewHolder
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.fragment.OrgFragment
import im.xinda.youdu.ui.presenter.ActivityDispatcher

class OrgAdapter(private var context: Context, root: UIDepartmentNode) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener, View.OnLongClickListener {

    /**
     * Both folder bitmaps are decoded once in init and shared by every department row; the open
     * one is shown while a node's expand flag is true.
     */
    private var deptIcon: Bitmap? = null
    private var deptOpenIcon: Bitmap? = null

    //UI相关数据, UIDepartmentNode对应的list可以显示
    var root: UIDepartmentNode = root
        private set

    /**
     * Set only by switchToSelectMode. It controls checkbox visibility, whether clicks navigate or
     * select, and whether long press is allowed.
     */
    private var canSelected = false
    var deptOnly = false //只选部门
    var bothDeptAndUser = false //部门和人员都可选
    /**
     * These lateinit lists are first assigned in switchToSelectMode (fixedDepts,
     * fixedSessionInfos, selectedDeptIds and selectedGids can also be set directly).
     * isUserSelected and isDepartmentSelected read them, so calling those before the lists are set
     * throws UninitializedPropertyAccessException.
     */
    lateinit var selectedDeptIds: List<Long>//已选的部门IDs
    lateinit var selectedGids: List<Long>//已选的UserIds
    lateinit var fixedDepts: List<UIDepartmentInfo> //不可选的部门UI信息
    lateinit var fixedSessionInfos: List<UISimpleSessionInfo> //不可选的会话信息
    private lateinit var fixedGids: List<Long> //不可选的Userids
    /**
     * The largest department whose users can be shown as fully selected. It is only checked when
     * neither deptOnly nor bothDeptAndUser is set.
     */
    private var maxCount: Int = 80
    var hidePosition: Boolean = false//人员列表是否显示职位
    var orgEventHelper: OrgEventHelper? = null //select和expand的响应
    var interruptListener: InterruptListener? = null //如果设置了则不跳转到部门/人员的Activity

    init {
        deptIcon = BitmapFactory.decodeResource(context.resources, R.drawable.a14000_012)
        deptOpenIcon = BitmapFactory.decodeResource(context.resources, R.drawable.a14000_011)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 0: 人员, 1: 部门, 2: 二级人员, 3: 二级部门
        return when (viewType) {
            0, 2 -> DepartmentUserViewHolder.create(context, parent).apply { setSecond(viewType == 2) }
            1 -> DepartmentViewHolder.create(context, parent)
            3 -> DepartmentSecondViewHolder.create(context, parent)
            else -> null
        }!!
    }

    override fun getItemCount(): Int {
        return root.uiSize
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // root maps the flat position to a pair of view type and item. The holder's class, not the
        // pair's type, picks the binder. A mismatched cast is logged and leaves the row unbound.
        val pair = root.get(position)
        try {
            when {
                holder is DepartmentViewHolder -> setDepartmentViewHolder(holder, pair.second as UIDepartmentNode)
                holder is DepartmentSecondViewHolder -> setDepartmentSecondViewHolder(holder, pair.second as UIDepartmentNode)
                holder is DepartmentUserViewHolder -> setUserViewHolder(holder, pair.second as UISimpleUserInfo)
            }
        } catch (ce: ClassCastException) {
            Logger.error(ce)
        }
    }

    override fun getItemViewType(position: Int): Int {
        val pair = root[position]
        return pair.first as Int
    }

    private fun setDepartmentViewHolder(holder: DepartmentViewHolder, uiDepartmentNode: UIDepartmentNode) {
        // check box
        holder.checkbox.visibility = if (canSelected) View.VISIBLE else View.GONE
        // The node is stored in the tag so that onClick and onLongClick can get it back from the
        // clicked view.
        holder.checkbox.tag = uiDepartmentNode
        holder.checkbox.setOnClickListener(if (canSelected) this else null)
        if (canSelected) {
            setCheckBox(holder.checkbox, isDepartmentSelected(uiDepartmentNode))
        }

        holder.title.text = uiDepartmentNode.name()
        holder.icon.setImageBitmap(if (uiDepartmentNode.expand) deptOpenIcon else deptIcon)
        holder.main.tag = uiDepartmentNode
        holder.main.setOnClickListener(this)
        // Recycled holders get their long-click listener cleared when canLongClick is false, so no
        // listener from an earlier binding stays attached.
        holder.main.setOnLongClickListener(if (canLongClick(uiDepartmentNode.deptId())) this else null)
    }

    private fun setDepartmentSecondViewHolder(holder: DepartmentSecondViewHolder, uiDepartmentNode: UIDepartmentNode) {
        // check box
        holder.checkbox.visibility = if (canSelected) View.VISIBLE else View.GONE
        holder.checkbox.tag = uiDepartmentNode
        holder.checkbox.setOnClickListener(if (canSelected) this else null)
        if (canSelected) {
            setCheckBox(holder.checkbox, isDepartmentSelected(uiDepartmentNode))
        }

        holder.title.text = uiDepartmentNode.name()
        holder.main.tag = uiDepartmentNode
        holder.main.setOnClickListener(this)
        holder.main.setOnLongClickListener(if (canLongClick(uiDepartmentNode.deptId())) this else null)
    }

    private fun setUserViewHolder(holder: DepartmentUserViewHolder, uiSimpleUserInfo: UISimpleUserInfo) {
        // check box
        holder.checkbox.visibility = if (canSelected) View.VISIBLE else View.GONE
        holder.checkbox.tag = uiSimpleUserInfo
        if (canSelected) {
            setCheckBox(holder.checkbox, isUserSelected(uiSimpleUserInfo.gid))
        }

        // The avatar is loaded through the shared ImageLoader, using the user's gid as the key.
        ImageLoader.getInstance().loadHead(holder.headIV, uiSimpleUserInfo.gid)
        holder.nameTV.text = uiSimpleUserInfo.name
        holder.main.setOnClickListener(this)
        holder.main.tag = uiSimpleUserInfo
        // hidePosition is passed through so the holder decides whether the subtitle shows the job
        // position.
        holder.setSubTitleInfo(hidePosition, uiSimpleUserInfo)
    }

    private fun canLongClick(deptId: Long): Boolean {
        // Long press is offered only in browse mode with no interruptListener, when root.entId()
        // is 0 and the department id is not -1000.
        return interruptListener == null && root.entId() == 0 && !canSelected && deptId != -1000L
    }

    override fun onClick(v: View) {
        //先分为两种, 一种是部门, 另一种是人员
        if (v.id == R.id.department_ll) {
            val data = v.tag as UIDepartmentNode
            expandDepartment(data)
            orgEventHelper?.onExpand(v, root.entId(), data)
        }

        //canSelected为true时是选择, 否则为浏览
        if (!canSelected) {
            when (v.id) {
                R.id.department_second_ll -> {// 二级部门
                    val data = v.tag as UIDepartmentNode
                    if (interruptListener != null) {
                        interruptListener!!.onGotoDept(root.entId(), data.deptId())
                    } else {
                        ActivityDispatcher.gotoDept(context, root.entId(), data.deptId())
                    }
                }
                R.id.department_user_ll -> {// 人员
                    val data = v.tag as UISimpleUserInfo
                    // The user is handed to OrgFragment before navigating, whichever navigation
                    // path is then taken.
                    OrgFragment.setUserForUseAT(data)
                    if (interruptListener != null) {
                        interruptListener!!.onGotoUser(data.gid)
                    } else {
                        // The literal 3 is passed to gotoUser together with the user's department
                        // id.
                        ActivityDispatcher.gotoUser(context, data.gid, 3, data.deptId)
                    }
                }
            }
        } else {
            // All clicks in select mode, including checkbox taps and department expand clicks, are
            // passed on with only the view and enterprise id. The listener reads the item from the
            // view's tag.
            orgEventHelper?.onSelect(v, root.entId())
        }
    }

    override fun onLongClick(v: View): Boolean {
        when (v.id) {
            R.id.department_ll, R.id.department_second_ll -> {
                val data = v.tag as UIDepartmentNode

                val items = ArrayList<String>()
                items.add(LanguageUtil.getString(R.string.start_up_direct_members_conversation))
                items.add(LanguageUtil.getString(R.string.start_up_all_member_conversation))
                // 常用部门：加入或移除（结果由 ContactFragment / FavoriteFragment 的通知处理）
                val freqDept = YDApiClient.getModelManager().collectionModel.isFreqDept(data.deptId())
                items.add(LanguageUtil.getString(if (freqDept) R.string.remove_from_common_department else R.string.add_to_common_department))

                val dialog = ListDialog(context, items)
                dialog.setOnItemClickListener { item ->
                    if (item == "/out_side")
                        return@setOnItemClickListener

                    dialog.dismiss()
                    if (item == items[0]) { //创建部门会话
                        YDApiClient.getModelManager().sessionModel.createSessionByUiDepartmentInfo(data.getUIDepartmentInfo()) { isOk ->
                            if (!isOk) {
                                (context as BaseActivity).showHint(LanguageUtil.getString(R.string.failed_to_start_up_conversation), false)
                            }
                        }
                    } else if (item == items[1]) {
                        //创建全员群聊
                        YDApiClient.getModelManager().sessionModel.createSessionByDeptWithAllMember(data.deptId()) { isOk ->
                            if (!isOk) {
                                (context as BaseActivity).showHint(LanguageUtil.getString(R.string.failed_to_start_up_conversation), false)
                            }
                        }
                    } else if (item == items[2]) {
                        if (freqDept) {
                            YDApiClient.getModelManager().collectionModel.removeDepartments(data.deptId())
                        } else {
                            YDApiClient.getModelManager().collectionModel.addDepartment(data.deptId())
                        }
                    }
                }
                dialog.show()
            }
        }
        return true
    }

    fun expandDepartment(uiDepartmentNode: UIDepartmentNode) {
        uiDepartmentNode.expand = !uiDepartmentNode.expand
        // Toggling changes how many rows the tree shows. uiSize is recomputed before
        // notifyDataSetChanged so that getItemCount already returns the new count when the list is
        // redrawn.
        root.uiSize = root.size(0, 2)
        notifyDataSetChanged()
    }

    fun switchToSelectMode(selectedGids: List<Long>, fixedGids: List<Long>, selectedDeptIds: List<Long>, maxCount: Int, fixDepts: ArrayList<UIDepartmentInfo>, fixSessionInfos: ArrayList<UISimpleSessionInfo>) {
        canSelected = true

        this.maxCount = maxCount
        this.selectedGids = selectedGids//已有的选中项
        this.fixedGids = fixedGids//@带入的不可选项
        this.selectedDeptIds = selectedDeptIds //已有的选中部门项
        this.fixedDepts = fixDepts
        this.fixedSessionInfos = fixSessionInfos

        // A full refresh is needed because every row's checkbox visibility and click behaviour
        // depend on canSelected.
        notifyDataSetChanged()
    }

    // 0: 未选, 1: 已选, 其他: 不可选
    private fun setCheckBox(imageView: ImageView, type: Int) {
        imageView.setImageBitmap(when (type) {
            0 -> UiUtils.unselectedBitmap
            1 -> UiUtils.selectedBitmap
            else -> UiUtils.fixedBitmap
        })
    }

    private fun isFixedDeptId(deptId: Long): Boolean {
        return fixedDepts.any { it.deptId == deptId }
    }

    private fun isFixed(gid: Long): Boolean {
        return fixedGids.contains(gid)
    }

    private fun isSelected(gid: Long): Boolean {
        return selectedGids.contains(gid)
    }

    /**
     * Fixed takes priority over selected, so a gid in both lists returns 2.
     */
    fun isUserSelected(gid: Long): Int {
        return when {
            isFixed(gid) -> 2
            isSelected(gid) -> 1
            else -> 0
        }
    }

    /**
     * This follows the setCheckBox codes. In deptOnly or bothDeptAndUser mode, only the
     * department's own id counts. Otherwise the state comes from the department's users.
     */
    fun isDepartmentSelected(uiDepartmentNode: UIDepartmentNode): Int {
        if (isFixedDeptId(uiDepartmentNode.deptId()))
            return 2

        //如果是选部门，仅判断部门是否选中
        if (deptOnly || bothDeptAndUser) {
            return if (selectedDeptIds.contains(uiDepartmentNode.deptId())) {
                1
            } else {
                0
            }
        }

        val userSize = uiDepartmentNode.userSize()
        if (userSize == 0)
            return 0//部门中没有人

        // With the default maxCount of 80, a department with 81 users always shows as unselected,
        // even if every one of them is in selectedGids.
        if (userSize > maxCount)
            return 0 //该部门超过了maxCount

        // 所有可选人员都已选中才算选中, 全部为不可选人员时为不可选
        var selected = false
        // Example: for users A (fixed) and B (selected), A is skipped, B sets selected and the
        // result is 1. If B were not selected, the result would be 0. If both were fixed, nothing
        // would set selected and the result would be 2.
        for (uiUserInfo in uiDepartmentNode.users!!) {
            if (!isFixed(uiUserInfo.gid)) {
                if (!isSelected(uiUserInfo.gid))
                    return 0
                selected = true
            }
        }

        return if (selected) 1 else 2
    }

    fun updateForUIDepartmentInfo(uiDepartmentInfo: UIDepartmentInfo) {
        UIModel.removeUsersToUndefineIfNeeded(uiDepartmentInfo)
        // The same root node is reused when enterprise and department match, and a new node
        // replaces root otherwise. Either way the root is expanded and its UI size is refreshed,
        // but this method does not call notifyDataSetChanged itself.
        if (root.entId() == uiDepartmentInfo.entId && root.deptId() == uiDepartmentInfo.deptId) {
            root.init(uiDepartmentInfo)
        } else {
            root = UIDepartmentNode.create(uiDepartmentInfo)
        }
        root.expand = true
        root.updateUISize()
    }

    /**
     * Receives expand events from department rows, and every click made while in select mode.
     */
    interface OrgEventHelper {
        fun onExpand(view: View, entId: Int, uiDepartmentNode: UIDepartmentNode)

        fun onSelect(view: View, entId: Int)
    }

    /**
     * When set, it replaces the built-in navigation to department and user pages, and it also
     * turns off long press.
     */
    interface InterruptListener {
        fun onGotoDept(entId: Int, deptId: Long)

        fun onGotoUser(gid: Long)
    }
}
