/*
 * Shows an enterprise organization tree in a pull-to-refresh list and, once put into select mode,
 * lets the user pick users or departments up to a count limit. onCreateView builds a
 * ListGroupAdapter over the groups list, where each Group wraps an OrgAdapter either directly or
 * inside an ExpandGroupAdapter, and then asks orgModel.findOrgTree for data. Results arrive later
 * through the methods tagged @NotificationHandler, which NotificationCenter.scanHandlers registers
 * and onDestroyView clears. Selection state is kept in selectedGids, fixedGids and
 * selectedDeptIds, mirrored into the OrgAdapter and reported to an optional SelectListener. The
 * interruptListener value present when onCreateView runs decides whether the root view gets the
 * expandable multi-enterprise layout.
 */
package im.xinda.youdu.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONArray

import im.xinda.youdu.jgapi.UserState
import im.xinda.youdu.sdk.YouduSDK
import im.xinda.youdu.sdk.datastructure.tables.RcaInfo
import im.xinda.youdu.sdk.datastructure.tables.UserInfo
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.UIDepartmentInfo
import im.xinda.youdu.sdk.item.UIDepartmentNode
import im.xinda.youdu.sdk.item.UISimpleSessionInfo
import im.xinda.youdu.sdk.item.UISimpleUserInfo
import im.xinda.youdu.sdk.utils.Signable
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.notification.NotificationCenter
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.sdk.utils.UiUtils
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.activities.UserActivity
import im.xinda.youdu.ui.adapter.ExpandGroupAdapter
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.OrgAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.widget.CheckCanPullDownListener
import im.xinda.youdu.ui.widget.CustomHorizontalScrollView
import im.xinda.youdu.ui.widget.OnRefreshBeginListener
import im.xinda.youdu.ui.widget.YDRecyclerView
import im.xinda.youdu.ui.widget.YDRefreshLayout

import `in`.srain.cube.views.ptr.PtrDefaultHandler

class OrgFragment : Fragment(), OrgAdapter.OrgEventHelper, CustomHorizontalScrollView.OnRemoveListener {

    /**
     * Enterprise and department being shown; deptId 0 means the root, and only then do
     * onCreateView and onRcaListUpdated build the multi-group layout.
     */
    private var entId: Int = 0
    private var deptId: Long = 0
    private var deptOnly: Boolean = false // 只选择部门

    var recyclerView: YDRecyclerView? = null

    /**
     * Sections given to adapter; index 0 is the main section, and in the root layout indexes from
     * 1 hold one ExpandGroupAdapter per shown RcaInfo, which is why the loops below start at 1.
     */
    private var groups = mutableListOf<Group>()

    private var adapter: ListGroupAdapter? = null

    private var orgAdapter: OrgAdapter? = null
    /**
     * Set only in the root-without-interrupt branch of onCreateView, so handlers that touch it
     * check isInitialized first.
     */
    lateinit var expandOrgAdapter: ExpandGroupAdapter
    private var emptyView: View? = null
    private var bothDeptAndUser: Boolean = false

    /**
     * Stays null until switchToSelectMode runs; the selection methods below dereference it with
     * !!, so they must only run in select mode.
     */
    private var selectedGids: ArrayList<Long>? = null
    private var fixedGids: ArrayList<Long>? = null
    /**
     * Used once by resetRootData, which expands the second id only when the first still equals
     * deptId, and is cleared afterwards.
     */
    private var expandDeptIdPair: Pair<Long, Long>? = null //deptid >> deptToExpand
    private var selectedDeptIds: ArrayList<Long>? = null
    private var selectListener: SelectListener? = null
    /**
     * Limit on selectedGids plus fixedGids: with 80, 70 selected and 5 fixed, 5 more users may be
     * added.
     */
    private var maxCount: Int = 80
    private var fixDepts: ArrayList<UIDepartmentInfo> = ArrayList()
    private var fixSessionInfos: ArrayList<UISimpleSessionInfo> = ArrayList()

    /**
     * Non-null only after onCreateView, which setUserVisibleHint relies on to avoid reloading
     * before views exist.
     */
    private var ptrFrame: YDRefreshLayout? = null

    private var interruptListener: OrgAdapter.InterruptListener? = null

    /**
     * Always passes true, whatever hasMenu is, so the options menu stays on.
     */
    override fun setHasOptionsMenu(hasMenu: Boolean) {
        super.setHasOptionsMenu(true)
    }

    /**
     * Reads the launch arguments; with no bundle the fields keep 0 and false, which selects the
     * root view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args != null) {
            entId = args.getInt("kEntId", 0)
            deptId = args.getLong("kDeptId", 0)
            deptOnly = args.getBoolean("deptOnly", false)
            bothDeptAndUser = args.getBoolean("kDeptAndUser", false)
            if (deptId == (0).toLong() && interruptListener != null) {
                expandDeptIdPair = Pair(deptId, -1000L) //无效
            }
        }
    }

    /**
     * Sets the toolbar title through BaseActivity, so the host activity has to be one.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        (activity as BaseActivity).setToolbar(LanguageUtil.getString(R.string.contact), BaseActivity.NavigationIcon.NONE)
        inflater.inflate(R.menu.menu_contact, menu)
    }

    /**
     * Returns the superclass result, so the selection still goes on to other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionSearch -> ActivityDispatcher.gotoSearch(activity)
            R.id.actionInvite -> showInviteFragment()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showInviteFragment() {
        ActivityDispatcher.gotoInviteFellows(context)

    }

    /**
     * The list layout v is put inside the refresh layout ve, and ve is what gets returned as the
     * fragment's view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_with_emptyview, null)

        // Registration happens before the findOrgTree call at the end, so the notifications that
        // call answers with can reach this fragment.
        NotificationCenter.scanHandlers(this)

        val ve = inflater.inflate(R.layout.layout_single_ydrefresh, null)
        ptrFrame = ve.findViewById(R.id.refresh_layout)
        ptrFrame!!.inflateContentView(v)

        ptrFrame!!.onRefreshBeginListener = (object : OnRefreshBeginListener {
            override fun onRefreshBegin() {
                refreshOrg()
            }
        })
        // Pull-to-refresh may start only when the list cannot scroll further up.
        ptrFrame!!.checkCanPullDownListener = (object : CheckCanPullDownListener {
            override fun checkCanPullDown(): Boolean {
                return PtrDefaultHandler.checkContentCanBePulledDown(null, recyclerView, null)
            }
        })

        recyclerView = v.findViewById(R.id.recyclerView)
        updateWaterMark()
        emptyView = v.findViewById(R.id.emptyView)
        emptyView!!.findViewById<TextView>(R.id.listview_empty_tip).setText(getString(R.string.no_member_in_this_department))

        // Placeholder adapter with an empty root; resetRootData fills it once the tree for entId
        // and deptId arrives.
        orgAdapter = createOrgAdapter(UIDepartmentNode(UIDepartmentInfo()))

        // For the root view without an interrupt listener, the main tree sits under a collapsible
        // header titled with the enterprise name, and onRcaListUpdated then rebuilds groups with
        // further enterprises.
        if (deptId == (0).toLong() && interruptListener == null) {
            expandOrgAdapter = ExpandGroupAdapter(activity!!, YDApiClient.getModelManager().orgModel.enterpriseName, orgAdapter)
            expandOrgAdapter.expand = true
            groups.add(Group().setTopEmptyHeight(0).setBottomEmptyHeight(0).setGroupHelper(object : GroupHelper() {
                override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? get() {
                    return expandOrgAdapter
                }
            }))
            onRcaListUpdated()
        } else {
            groups.add(Group().setTopEmptyHeight(0).setBottomEmptyHeight(0).setGroupHelper(object : GroupHelper() {
                override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? get() {
                    return orgAdapter
                }
            }))
        }

        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        // 62dp converted to pixels and given to the group decoration.
        val padding = Utils.dip2px(YouduSDK.getContext(), 62f)

        recyclerView!!.addItemDecoration(ListGroupDecoration(padding))
        adapter = ListGroupAdapter(activity!!, groups)
        recyclerView!!.adapter = adapter

        // Starts loading with false as the third argument, unlike refreshOrg; the answer comes as
        // kBuildUIDepartmentInfoSuccess or kExpandUIDepartmentInfoSuccess.
        YDApiClient.getModelManager().orgModel.findOrgTree(entId, deptId, false)

        return ve
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the handlers registered in onCreateView so notifications stop touching views
        // that are gone.
        NotificationCenter.clearHandlers(this)
    }

    fun setSelectListener(listener: SelectListener) {
        selectListener = listener
    }

    /**
     * New adapters receive the fragment's current select mode; select mode is applied only when
     * both selectedGids and fixedGids are set, and then selectedDeptIds must be non-null as well.
     * fixedDepts and fixSessionInfos are handed over as fresh copies, and selectedDeptIds is
     * copied only in deptOnly mode.
     */
    private fun createOrgAdapter(root: UIDepartmentNode): OrgAdapter {
        val organizationAdapter = OrgAdapter(activity!!, root)
        if (selectedGids != null && fixedGids != null) {
            organizationAdapter.switchToSelectMode(selectedGids!!, fixedGids!!, selectedDeptIds!!, maxCount, fixDepts, fixSessionInfos)
        }
        organizationAdapter.interruptListener = interruptListener
        organizationAdapter.orgEventHelper = this
        organizationAdapter.hidePosition = YDApiClient.getModelManager().settingModel.isHidePosition
        organizationAdapter.deptOnly = deptOnly
        organizationAdapter.bothDeptAndUser = bothDeptAndUser
        if (deptOnly) {
            val deptIds = ArrayList<Long>()
            deptIds.addAll(selectedDeptIds!!)
            organizationAdapter.selectedDeptIds = deptIds
        }
        var depts = ArrayList<UIDepartmentInfo>()
        depts.addAll(fixDepts)
        organizationAdapter.fixedDepts = depts

        var sessionInfos = ArrayList<UISimpleSessionInfo>()
        sessionInfos.addAll(fixSessionInfos)
        organizationAdapter.fixedSessionInfos = sessionInfos
        return organizationAdapter
    }

    /**
     * Renames the collapsible header; does nothing when the root layout was not built.
     */
    @NotificationHandler(name = "kGetEnterpriseName")
    private fun resetTitle(newName: String) {
        if (!::expandOrgAdapter.isInitialized) {
            return
        }
        expandOrgAdapter.title = newName
        expandOrgAdapter.notifyDataSetChanged()
    }

    /**
     * entId 0 maps to the main orgAdapter; other ids look only at groups after index 0 and give
     * null when there are none.
     */
    private fun findOrgAdater(entId: Int): OrgAdapter? {
        if (entId == 0) {
            return orgAdapter
        } else {
            for (i in 1 until groups.size) {
                val adapter = groups[i].groupHelper?.adapter as ExpandGroupAdapter?
                val orgAdapter = adapter?.adapter

                return orgAdapter as OrgAdapter?
            }
        }
        return null
    }

    /**
     * Trees for entId 0, for any non-root department, or arriving while an interrupt listener is
     * set go to resetRootData, which filters them again. A root tree of another enterprise, for
     * example entId 5 with deptId 0, gets a fresh OrgAdapter in the group whose RcaInfo tag has
     * entId 5.
     */
    @NotificationHandler(name = "kBuildUIDepartmentInfoSuccess")
    private fun onBuildTree(entId: Int, node: UIDepartmentInfo) {
        if (entId == 0 || node.deptId != (0).toLong() || interruptListener != null) {
            resetRootData(entId, node)
        } else {
            for (i in 1 until groups.size) {
                val adapter = groups[i].groupHelper?.adapter as ExpandGroupAdapter?

                if (adapter != null) {
                    // Every group after index 0 comes from onRcaListUpdated, which tags it with
                    // its RcaInfo.
                    if ((adapter.tag as RcaInfo).entId == entId) {
                        adapter.adapter = createOrgAdapter(UIDepartmentNode.create(node))
                        adapter.notifyDataSetChanged()
                        return
                    }
                }
            }
        }
    }

    /**
     * Clears users at every level recursively; a null departments list throws, and resetRootData
     * catches and logs that.
     */
    private fun removeUserNodes(deptNode: UIDepartmentInfo) {
        deptNode.users?.clear()
        for (i in 0 until deptNode.departments!!.size) {
            removeUserNodes(deptNode.departments!![i])
        }
    }

    /**
     * switch to real rca list
     */
    fun onRcaListUpdated() {
        // Other departments keep the single-group layout built in onCreateView.
        if (deptId != (0).toLong()) {
            return //only for 0 deptId
        }
        // The callback rebuilds groups from scratch: first the main section, then one collapsible
        // group per RcaInfo with show set. Each such group starts with no inner adapter until the
        // findOrgTree call for its entId at department 0 returns through onBuildTree.
        YDApiClient.getModelManager().orgModel.getRcaInfoList { rcaInfoList ->
            groups.clear()
            groups.add(Group().setTopEmptyHeight(0).setBottomEmptyHeight(0).setGroupHelper(OrgFragmentOnRcaListUpdatedClosure1x1(this@OrgFragment)))
            for (rca in rcaInfoList) {
                if (!rca.show) {
                    continue
                }

                val adapter = ExpandGroupAdapter(activity!!, rca.name, null)
                // onBuildTree matches this tag's entId to find the group for an incoming tree.
                adapter.tag = rca

                groups.add(Group().setTopEmptyHeight(0).setBottomEmptyHeight(0).setGroupHelper(object : GroupHelper() {
                    override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? get() {
                        return adapter
                    }
                }))
                YDApiClient.getModelManager().orgModel.findOrgTree(rca.entId, 0, false)
            }
            // Notified once, after the whole list has been rebuilt.
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Only accepts the tree of the department and enterprise currently shown, so late answers for
     * a department left through onSwitchDept or onUpLevelTo are ignored.
     */
    fun resetRootData(entId: Int, uiDepartmentInfo: UIDepartmentInfo) {
        if (uiDepartmentInfo.deptId == deptId && entId == uiDepartmentInfo.entId) {
            if (deptOnly) {
                try {
                    removeUserNodes(uiDepartmentInfo)
                } catch (e: Exception) {
                    Logger.error(e)
                }
            }

            if (emptyView != null) {
                // Existing code keeps the root visible; only an empty non-root department shows
                // the empty view.
                if (deptId != (0).toLong() && !uiDepartmentInfo.hasUserOrDepartment()) { // root dept always show
                    emptyView!!.visibility = View.VISIBLE
                } else {
                    emptyView!!.visibility = View.GONE
                }
            }
            if (orgAdapter != null) {
                orgAdapter!!.updateForUIDepartmentInfo(uiDepartmentInfo)
            }
            // root.expand returns a count used as rows to scroll: if it returns 3 on a density-3
            // screen, dip2px gives 168, and the offset is 168*3+3 = 507 px.
            val theExpandDeptId =
                    if (expandDeptIdPair != null && expandDeptIdPair!!.first == deptId) {
                        orgAdapter!!.root.expand(expandDeptIdPair!!.second)
                    } else {
                        0
                    }
            // Cleared so a later refresh of the same department does not expand it again.
            expandDeptIdPair = null
            adapter?.notifyDataSetChanged()
            // orgAdapter must exist here because of the !!.
            signState(orgAdapter?.root!!)
            // Scrolls to the top first so that scrollBy below starts counting from the first row.
            recyclerView?.scrollToPosition(0)
            if (theExpandDeptId > 0) {
                val offset = Utils.dip2px(context, 56f) * theExpandDeptId + theExpandDeptId
                recyclerView?.scrollBy(0, offset)
            }
        }

    }

    /**
     * Only expanded nodes that have users pass them to stateModel.signUsersState; collapsed or
     * empty nodes do nothing.
     */
    private fun signState(uiDepartmentNode: UIDepartmentNode) {
        if (uiDepartmentNode.expand) {
            if (uiDepartmentNode.userSize() > 0) {
                YDApiClient.getModelManager().stateModel.signUsersState(uiDepartmentNode.users as List<Signable>)
            }
        }
    }

    /**
     * Goes on only when parentId equals this.deptId and the entId matches or parentId is 0.
     * Showing entId 2, dept 7: (2,7,x) refreshes and (3,7,x) returns; (3,0,x) refreshes only when
     * deptId is 0.
     */
    @NotificationHandler(name = "kCheckUIDepartmentInfoWithUpdate")
    private fun onNodeUpdated(entId: Int, parentId: Long, deptId: Long) {
        if (!(entId == this.entId || parentId == (0).toLong()) || this.deptId != parentId) {
            return // self => all
        }
        val orgAdapter = findOrgAdater(entId)
        orgAdapter?.root?.updateUISize()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Also updates an existing adapter, but onCreate and onCreateView read the field themselves,
     * so the layout choice depends on calling this first.
     */
    fun setInterruptListener(interruptListener: OrgAdapter.InterruptListener) {
        this.interruptListener = interruptListener
        if (orgAdapter != null) {
            orgAdapter!!.interruptListener = interruptListener
        }
    }

    /**
     * Calls for another enterprise are ignored; any pending expansion is dropped, and
     * resetRootData then accepts the new department's tree.
     */
    fun onSwitchDept(entId: Int, deptId: Long) {
        if (entId != this.entId) {
            return
        }
        this.deptId = deptId
        expandDeptIdPair = null
        YDApiClient.getModelManager().orgModel.findOrgTree(entId, deptId, false)
    }

    /**
     * Moving up records which child to expand and scroll to once the parent's tree arrives in
     * resetRootData.
     */
    fun onUpLevelTo(entId: Int, deptId: Long, expandDeptId: Long) {
        if (entId != this.entId) {
            return
        }
        this.deptId = deptId
        expandDeptIdPair = Pair(deptId, expandDeptId)
        YDApiClient.getModelManager().orgModel.findOrgTree(entId, deptId, false)
    }

    /**
     * Keeps the caller's lists themselves, not copies, so later adds and removes on selectedGids
     * change the caller's list as well. The main adapter and the inner adapters of existing groups
     * switch now; adapters created later get the mode through createOrgAdapter.
     */
    fun switchToSelectMode(selectedGids: ArrayList<Long>, fixedGids: ArrayList<Long>, selecteDeptIds: ArrayList<Long>, maxCount: Int, fixDepts: ArrayList<UIDepartmentInfo>, fixSessionInfos: ArrayList<UISimpleSessionInfo>) {
        this.selectedGids = selectedGids
        this.fixedGids = fixedGids
        this.selectedDeptIds = selecteDeptIds
        this.fixDepts = fixDepts
        this.fixSessionInfos = fixSessionInfos

        this.maxCount = maxCount
        orgAdapter?.switchToSelectMode(selectedGids, fixedGids, selecteDeptIds, maxCount, fixDepts, fixSessionInfos)

        for (i in 1 until groups.size) {
            val adapter = groups[i].groupHelper?.adapter as ExpandGroupAdapter?
            val orgAdapter = adapter?.adapter

            (orgAdapter as OrgAdapter?)?.switchToSelectMode(selectedGids, fixedGids, this.selectedDeptIds!!, maxCount, fixDepts, fixSessionInfos)
        }
    }

    /**
     * Dispatches on the id of the tapped view. Selection states from the adapter act only when
     * they are the Int values 0 (add) or 1 (remove); any other result leaves the selection
     * unchanged.
     */
    override fun onSelect(view: View, entId: Int) {
        var state: Int? = null
        if (view.id == R.id.department_checkbox || view.id == R.id.department_second_checkbox) {
            val departmentNode = view.tag as UIDepartmentNode
            if (orgAdapter != null) {
                val tmp = orgAdapter!!.isDepartmentSelected(departmentNode)
                state = tmp as? Int
            }
            // In deptOnly or bothDeptAndUser mode the department id itself is toggled; otherwise
            // every direct user of the department is added or removed.
            if (state == 0 || state == 1) {
                if (deptOnly) {
                    if (state == 0) {
                        addDepartment(departmentNode.getUIDepartmentInfo())
                    } else {
                        removeDepartment(departmentNode.getUIDepartmentInfo())
                    }
                } else if (bothDeptAndUser) {
                    if (state == 0) {
                        addDepartment(departmentNode.getUIDepartmentInfo())
                    } else {
                        removeDepartment(departmentNode.getUIDepartmentInfo())
                    }
                } else {
                    if (state == 0) {
                        addDepartmentUser(departmentNode)
                    } else {
                        removeDepartmentUser(departmentNode)
                    }
                }
                // The whole list refreshes when the node is already expanded, when the second
                // checkbox was tapped, or in bothDeptAndUser mode; otherwise tapping the main
                // checkbox of a collapsed node expands it.
                if (departmentNode.expand || view.id != R.id.department_checkbox || bothDeptAndUser) {
                    adapter?.notifyDataSetChanged()
                } else {
                    orgAdapter?.expandDepartment(departmentNode)
                }
            }
        } else if (view.id == R.id.department_user_ll) {
            val userInfo = view.tag as UISimpleUserInfo
            if (orgAdapter != null) {
                val tmp = orgAdapter!!.isUserSelected(userInfo.gid)
                state = tmp as? Int
            }
            // res is false when addUser hits the limit, and then nothing is redrawn.
            if (state == 0 || state == 1) {
                var res = false
                if (state == 0) {
                    res = addUser(userInfo)
                } else {
                    res = removeUser(userInfo.gid)
                }
                if (res) {
                    orgAdapter?.notifyDataSetChanged()
                }
            }
        } else if (view.id == R.id.department_second_ll) {
            val departmentNode = view.tag as UIDepartmentNode
            // Opens a further selector with copies of the adapter's current selected gids and
            // department ids, so that screen works on its own lists.
            ActivityDispatcher.gotoOrgSecondSelector(context, ArrayList(orgAdapter?.selectedGids), fixedGids, ArrayList(orgAdapter!!.selectedDeptIds), 1, maxCount, entId, departmentNode.deptId(), deptOnly, bothDeptAndUser)

        }
    }

    /**
     * Acts only when the node has just been expanded: it checks the department, passes its users
     * to signState and fetches their details.
     */
    override fun onExpand(view: View, entId: Int, deptNode: UIDepartmentNode) {
        if (!deptNode.expand) {
            return
        }
        YDApiClient.getModelManager().orgModel.checkDepartmentForExpandNode(deptNode.getUIDepartmentInfo())
        signState(deptNode)
        fetchUserInfos(deptNode)
    }

    /**
     * Gathers the gids of the node's non-null direct users; the answer comes as
     * kFetchUserDetailInfoSuccess and is handled by onDeptUserDetailUpdate.
     */
    private fun fetchUserInfos(deptNode: UIDepartmentNode) {
        if (deptNode.expand && deptNode.userSize() > 0) {
            val users = mutableListOf<Long>()
            var i = 0
            val len = deptNode.userSize()
            while (i < len) {
                val user = deptNode.users?.get(i)
                if (user != null) {
                    users.add(user.gid)
                }
                i++
            }
            YDApiClient.getModelManager().orgModel.fetchUserInfosByHttp(deptNode, users)
        }
    }

    @NotificationHandler(name = "kFetchUserDetailInfoSuccess")
    private fun onDeptUserDetailUpdate(entId: Int) {
        findOrgAdater(entId)?.notifyDataSetChanged()
        adapter?.notifyDataSetChanged()
    }

    /**
     * A department with no direct users cannot be selected and shows a hint.
     */
    private fun addDepartmentUser(deptNode: UIDepartmentNode) {
        if (deptNode.userSize() == 0) {
            (context as BaseActivity).showHint(getString(R.string.unable_to_select_dept_no_member_in_this_department), false)
            return
        }

        // Users already selected are skipped, so only new ones count toward the limit.
        var selectedUsers = ArrayList<UISimpleUserInfo>()
        for (user in deptNode.users!!) {
            if (!this.selectedGids!!.contains(user.gid)) {
                selectedUsers.add(user)
            }
        }
        // All or nothing: with maxCount 80, 70 selected and 5 fixed there is room for 5, so a
        // department with 8 new users is refused and the hint shows 5. max(0, …) keeps the hint
        // from going below zero.
        if (selectedUsers.size > maxCount - selectedGids!!.size - fixedGids!!.size) {
            (context as BaseActivity).showHint(getString(R.string.fs_selection_limit, Math.max(0, maxCount - selectedGids!!.size - fixedGids!!.size).toString()), false)
            return
        }

        for (user in selectedUsers) {
            selectedGids?.add(user.gid)
        }
        // The listener gets the accepted users as a single batch.
        selectListener?.addUserItems(selectedUsers)
    }

    /**
     * Removes every direct user of the department; gids that were not selected are ignored by
     * remove.
     */
    private fun removeDepartmentUser(deptNode: UIDepartmentNode) {
        for (user in deptNode.users!!) {
            selectedGids!!.remove(user.gid)
            if (selectListener == null) {
                continue
            }
            selectListener?.removeUserItem(user.gid)
        }
    }

    /**
     * Changes the adapter's list only when it is a MutableList; the listener is told in either
     * case.
     */
    private fun removeDepartment(deptInfo: UIDepartmentInfo) {
        if (orgAdapter != null) {
            (orgAdapter!!.selectedDeptIds as? MutableList<Long>)?.remove(deptInfo.deptId)
        }

        selectListener?.removeDeptItem(deptInfo)
    }

    private fun addDepartment(deptInfo: UIDepartmentInfo) {
        if (orgAdapter != null) {
            (orgAdapter!!.selectedDeptIds as? MutableList<Long>)?.add(deptInfo.deptId)
        }
        selectListener?.addDeptItem(deptInfo)
    }

    /**
     * Refuses when there is no room left; for example maxCount 80 with 75 selected and 5 fixed
     * shows a hint of 0 and returns false.
     */
    fun addUser(uiSimpleUserInfo: UISimpleUserInfo): Boolean {
        if (maxCount - selectedGids!!.size - fixedGids!!.size <= 0) {
            (context as BaseActivity).showHint(getString(R.string.fs_selection_limit, Math.max(0, maxCount - selectedGids!!.size - fixedGids!!.size).toString()), false)
            return false
        }
        selectedGids!!.add(uiSimpleUserInfo.gid)
        selectListener?.addUserItem(uiSimpleUserInfo)
        return true
    }

    /**
     * Always returns true, so onSelect always redraws after a removal.
     */
    fun removeUser(gid: Long): Boolean {
        selectedGids!!.remove(gid)
        selectListener?.removeUserItem(gid)
        return true
    }

    /**
     * Clears the fragment's selection lists and redraws.
     */
    override fun onRemoveAll() {
        selectedGids?.clear()
        selectedDeptIds?.clear()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Items whose text starts with "dept:" or "sessionId:" are not removed from selectedGids; any
     * other item's text is read as a decimal gid.
     */
    override fun onRemove(item: Any?) {
        if (!item.toString().startsWith("dept:") && !item.toString().startsWith("sessionId:")) {
            val tmpItem = item.toString().toLong()
            selectedGids?.remove(tmpItem)
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Adding and removing a frequent user share the same handling: redraw only on success.
     */
    @NotificationHandler(name = "ADD_FREQ_USER_RESULT")
    private fun onAddFreqUser(gid: Long, result: Boolean) {
        onRemoveFreqUser(gid, result)
    }

    @NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
    private fun onRemoveFreqUser(gid: Long, result: Boolean) {
        if (result) {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Any state change for departments triggers a full redraw; the arguments are not used.
     */
    @NotificationHandler(name = "kStateDeptInfoNotification")
    fun onStateNotification(stateSort: Boolean, entId: Int, deptIds: MutableList<Long>) {
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NOTIFICATION_SET_ORGNAME_PREFERENCE")
    internal fun onOrgNamePreference(preference: Int) {
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NOTIFICATION_SET_ORG_SORT_PREFERENCE")
    internal fun onOrgSortPreference() {
        adapter?.notifyDataSetChanged()
    }

    /**
     * Redraws only when the downloaded avatar belongs to UserActivity.lastGid, compared as text.
     */
    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private fun onNewUserAvatarDownloaded(gid: String) {
        if (UserActivity.lastGid.toString() == gid) {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Compares with the adapter's current value so an unchanged setting causes no redraw.
     */
    @NotificationHandler(name = "NOTIFICATION_SET_ORG_POSITION_PREFERENCE")
    private fun onPosistionShowChanged() {
        if (orgAdapter == null) {
            return
        }
        val hidePosition = YDApiClient.getModelManager().settingModel.isHidePosition
        if (hidePosition != orgAdapter!!.hidePosition) {
            orgAdapter?.hidePosition = hidePosition
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Acts only for the user stored in userForUseAT: it merges the new details, gets the root
     * department of that user's enterprise from memory (returning if it is not loaded), then
     * updates that user's state index and redraws.
     */
    @NotificationHandler(name = "NOTIFICATION_USER_DETAIL")
    internal fun onUserDetail(userInfo: UserInfo, fields: JSONArray?) {
        if (userForUseAT != null && userForUseAT!!.gid == userInfo.gid) {
            userForUseAT!!.cover(userInfo)
            val uiDepartment = YDApiClient.getModelManager().orgModel.getUIDepartmentInfoFromMem(UserInfo.getEntId(userInfo.gid), 0) ?: return

            val userState = mutableListOf<UserState>()
            userState.add(UserState(userInfo.getGid(), YDApiClient.getModelManager().stateModel.getStateIndex(userInfo.getGid())))
            UIModel.findDeptIdsAndUpdateStateIndexWithSort(uiDepartment, userState)

            adapter?.notifyDataSetChanged()
        }
    }

    @NotificationHandler(name = "NOTIFICATION_MY_INFO_CHANGED")
    private fun onMyInfoChanged() {
        updateWaterMark()
    }

    /**
     * Sets the watermark text when the setting is on and null when it is off.
     */
    @NotificationHandler(name = "NOTIFICATION_WATER_MARK_PREFERENCE")
    private fun updateWaterMark() {
        recyclerView?.setWaterMarkText(
                if (YDApiClient.getModelManager().settingModel.isOpenWaterMark) UiUtils.waterMarkText else null,
                -1)
    }


    /**
     * Needs orgAdapter to exist; returns the adapter's own list, not a copy.
     */
    val selectDeptIds: ArrayList<Long>?
        get() {
            return orgAdapter!!.selectedDeptIds as ArrayList<Long>?
        }


    /**
     * The adapter gets a copy, so later changes to the argument do not reach it.
     */
    fun setSelectDeptIds(theSelecteDeptIds: ArrayList<Long>) {
        orgAdapter!!.selectedDeptIds = ArrayList(theSelecteDeptIds)
        orgAdapter!!.notifyDataSetChanged()
    }

    /**
     * Receives selection changes made in this fragment; the Boolean results of the first two
     * methods are not read here.
     */
    interface SelectListener {
        fun addUserItem(item: UISimpleUserInfo): Boolean
        fun removeUserItem(item: Long): Boolean

        fun addUserItems(selectedUsers: ArrayList<UISimpleUserInfo>)

        fun addDeptItem(item: UIDepartmentInfo)
        fun removeDeptItem(item: UIDepartmentInfo)

    }

    /**
     * Gives the adapter a copy; the fragment's own selectedGids stays unchanged.
     */
    fun refreshSelected(selectedGids: ArrayList<Long>) {
        orgAdapter?.selectedGids = ArrayList(selectedGids)
        orgAdapter?.notifyDataSetChanged()
    }

    /**
     * Reloads the root tree of enterprise 0 with true as the third argument, the RcaInfo list and
     * the frequent users; the refresh indicator is ended in onExpandTree.
     */
    fun refreshOrg() {
        YDApiClient.getModelManager().orgModel.findOrgTree(0, (0).toLong(), true)
        YDApiClient.getModelManager().orgModel.updateRcaList()
        YDApiClient.getModelManager().collectionModel.fetchFreqUsersAndSessions()
    }

    /**
     * Reloads each time the page becomes visible, but only after views exist.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && ptrFrame != null) {
            refreshOrg()
        }
    }

    /**
     * Ends the pull-to-refresh with success or with the error code, then passes the node to
     * resetRootData like any other tree.
     */
    @NotificationHandler(name = "kExpandUIDepartmentInfoSuccess")
    private fun onExpandTree(entId: Int, node: UIDepartmentInfo, isAllOk: Boolean, errorCode: Int) {
        if (isAllOk) {
            ptrFrame?.onRefreshComplete(true)
        } else {
            ptrFrame?.onRefreshComplete(errorCode)
        }

        resetRootData(entId, node)
    }

    /**
     * Updates the header title with the enterprise name after a token login, if the root layout
     * exists.
     */
    @NotificationHandler(name = "kNotificationLoginWithTokenSuccess")
    private fun onLoginTokenSucc(gid: Long) {
        if (!::expandOrgAdapter.isInitialized) {
            return
        }
        expandOrgAdapter?.title = YDApiClient.getModelManager().orgModel.enterpriseName
        expandOrgAdapter?.notifyDataSetChanged()
    }

    /**
     * userForUseAT is shared by all instances and set from outside; only onUserDetail reads it.
     */
    companion object {
        private var userForUseAT: UISimpleUserInfo? = null

        fun setUserForUseAT(info: UISimpleUserInfo?) {
            userForUseAT = info
        }
    }
}
