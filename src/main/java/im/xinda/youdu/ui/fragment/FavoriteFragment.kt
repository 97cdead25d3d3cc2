/*
 * Shows favorite contacts, favorite group sessions and favorite departments as three collapsible
 * sections of one RecyclerView. onCreateView builds one ExpandGroupAdapter header per section and
 * wraps each in a Group whose GroupHelper hands back that header. It passes the list to a
 * ListGroupAdapter and then starts three asynchronous fetches. Each fetch callback builds a fresh
 * inner list adapter, installs it in its header and refreshes the outer adapter. Handlers
 * registered with NotificationCenter in onCreateView and cleared in onDestroyView refetch or
 * redraw when favorites, sessions, sort order, avatars or watermark settings change.
 */
package im.xinda.youdu.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.UIDepartmentNode
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.notification.NotificationCenter
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.utils.Signable
import im.xinda.youdu.sdk.utils.UiUtils
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.activities.UserActivity
import im.xinda.youdu.ui.adapter.ExpandGroupAdapter
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.OrgAdapter
import im.xinda.youdu.ui.adapter.SessionListAdapter
import im.xinda.youdu.ui.adapter.UserListAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.widget.YDRecyclerView

class FavoriteFragment : Fragment() {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        // Handlers are scanned before any fetch starts, so change notifications that arrive during
        // the first load are already delivered here.
        NotificationCenter.scanHandlers(this)
        val view = inflater.inflate(R.layout.fragment_with_emptyview, null)
        recyclerView = view.findViewById(R.id.recyclerView)
        // Runs after recyclerView is assigned; updateWaterMark reaches the view through a safe
        // call and would do nothing before that.
        updateWaterMark()
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.addItemDecoration(ListGroupDecoration())

        // Each header starts with no inner adapter (null); the fetch callbacks fill it in later
        // and replace it on every refetch.
        expandUserGroupAdapter = ExpandGroupAdapter(activity!!, getString(R.string.common_contacts), null)
        expandSessionGroupAdapter = ExpandGroupAdapter(activity!!, getString(R.string.common_groups), null)
        expandDepartmentGroupAdapter = ExpandGroupAdapter(activity!!, getString(R.string.common_department), null)
        val list = ArrayList<Group>()
        val group = Group()
        val groupHelper = object : GroupHelper() {
            // The getter reads the field on each access rather than capturing it once, so the
            // group follows whatever header the field holds at that moment.
            override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder> get() {
                return expandUserGroupAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            }
        }
        // The order of the adds fixes the section order on screen: contacts, then groups, then
        // departments.
        group.setTopEmptyHeight(0).setBottomEmptyHeight(0).setGroupHelper(groupHelper)
        list.add(group)

        val group2 = Group()
        val groupHelper2 = object : GroupHelper() {
            override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder> get() {
                return expandSessionGroupAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            }
        }
        group2.setTopEmptyHeight(0).setBottomEmptyHeight(0).setGroupHelper(groupHelper2)
        list.add(group2)

        val group3 = Group()
        val groupHelper3 = object : GroupHelper() {
            override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder> get() {
                return expandDepartmentGroupAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            }
        }
        group3.setTopEmptyHeight(0).setBottomEmptyHeight(0).setGroupHelper(groupHelper3)
        list.add(group3)
        // Assigned before the fetches start, so their callbacks can refresh it; onFreqDataReady
        // also treats a null adapter as "view not built yet".
        adapter = ListGroupAdapter(context!!, list)
        recyclerView!!.adapter = adapter
        // The three fetches are independent and may finish in any order; each callback refreshes
        // the whole list on its own.
        fetchUsers()
        fetchSessions()
        fetchDepartments()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pending fetch callbacks can still run after this; their activity-null checks stop them
        // once the fragment is detached.
        NotificationCenter.clearHandlers(this)
    }

    private fun fetchUsers() {
        YDApiClient.getModelManager()
                .collectionModel
                .fetchFavoriteUsers({ list -> //检查是否还活着...
                    if (activity == null) {
                        return@fetchFavoriteUsers
                    }
                    // Sorts the fetched list in place, and the same list object goes into the
                    // adapter, so onOrgSortPreference can re-sort it later without a refetch.
                    Utils.sortUISimpleUserInfo(list)

                    // A new UserListAdapter replaces the previous one on every fetch, so any state
                    // held by the old adapter is dropped.
                    val adapter = UserListAdapter(activity!!, list)
                    adapter.showBackground = false
                    adapter.hidePosition = YDApiClient.getModelManager().settingModel.isHidePosition
                    expandUserGroupAdapter?.let {
                        it.adapter = adapter
                    }

                    this@FavoriteFragment.adapter?.let {
                        it.notifyDataSetChanged()
                    }

                    val stateModel = YDApiClient.getModelManager().stateModel
                    // Subscribes to the online state of every fetched favorite user.
                    stateModel.signUsersState(list as List<Signable>)
                })
    }

    private fun fetchSessions() {
        YDApiClient.getModelManager()
                .collectionModel
                .fetchFavSession { list ->
                    //检查是否还活着...
                    if (activity == null) {
                        return@fetchFavSession
                    }
                    // onExitSession later asks this adapter whether it holds a given session.
                    val adapter = SessionListAdapter(activity!!, list)
                    expandSessionGroupAdapter?.adapter = adapter
                    this@FavoriteFragment.adapter?.let {
                        it.notifyDataSetChanged()
                    }
                }
    }

    private fun fetchDepartments() {
        YDApiClient.getModelManager()
                .collectionModel
                .fetchFavoriteDepartments { node ->
                    //检查是否还活着...
                    if (activity == null) {
                        return@fetchFavoriteDepartments
                    }
                    val adapter = OrgAdapter(activity!!, node)
                    adapter.hidePosition = YDApiClient.getModelManager().settingModel.isHidePosition
                    expandDepartmentGroupAdapter?.let {
                        it.adapter = adapter
                    }
                    // Expanding a node asks the org model to check that department, then
                    // subscribes to the states of its users through signState.
                    adapter.orgEventHelper = (object : OrgAdapter.OrgEventHelper {
                        override fun onExpand(view: View, entId: Int, uiDepartmentNode: UIDepartmentNode) {
                            YDApiClient.getModelManager().orgModel.checkDepartmentForExpandNode(uiDepartmentNode.getUIDepartmentInfo())
                            signState(uiDepartmentNode)
                        }

                        override fun onSelect(view: View, entId: Int) {

                        }
                    })
                    this@FavoriteFragment.adapter?.let {
                        it.notifyDataSetChanged()
                    }
                }
    }

    // Subscribes to the online state of the users shown under an expanded department
    internal fun signState(uiDepartmentNode: UIDepartmentNode) {
        // Collapsed nodes and nodes with no users are skipped, so nothing is subscribed for them.
        if (uiDepartmentNode.expand && uiDepartmentNode.userSize() > 0) {
            val stateModel = YDApiClient.getModelManager().stateModel
            stateModel.signUsersState(uiDepartmentNode.users as List<Signable>?)
        }
    }

    @NotificationHandler(name = "kCheckUIDepartmentInfoWithUpdate")
    private fun onNodeUpdated(entId: Int, parentId: Long, deptId: Long) {
        if (Logger.DEBUG)
            Logger.debug("onNodeUpdated:" + entId + "," + parentId + "," + deptId)
        // If no department adapter has been installed yet, node stays null and the handler returns
        // without refreshing.
        val adapter = expandDepartmentGroupAdapter?.let {
            it.adapter as OrgAdapter?
        }
        val node = adapter?.let {
            it.root
        }
        if (node == null) {
            return
        }

        // Updates the root node's sizes before the refresh, so the redraw uses the updated
        // department tree.
        node.updateUISize()
        this.adapter?.let {
            it.notifyDataSetChanged()
        }
    }

    @NotificationHandler(name = "ADD_FREQ_DEPT_RESULT")
    private fun onAddFreqDept(deptId: Long, result: Boolean) {
        // Adding and removing a department are handled alike: refetch the whole department section
        // when the call succeeded.
        onRemFreqDept(deptId, result)
    }

    @NotificationHandler(name = "REMOVE_FREQ_DEPTS_RESULT")
    private fun onRemFreqDept(deptId: Long, result: Boolean) {
        // A false result leaves the current list as it is.
        if (result) {
            fetchDepartments()
        }
    }

    @NotificationHandler(name = "ADD_FREQ_USER_RESULT")
    private fun onAddFreqUser(gid: Long, result: Boolean) {
        // Adding and removing a favorite user are handled alike: refetch when the call succeeded.
        onRemoveFreqUser(gid, result)
    }

    @NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
    private fun onRemoveFreqUser(gid: Long, result: Boolean) {
        if (result) {
            fetchUsers()
        }
    }

    @NotificationHandler(name = "ADD_FREQ_SESSION_RESULT")
    private fun onAddSession(sessionId: String, result: Int) {
        onRemoveSession(sessionId, result)
    }

    @NotificationHandler(name = "REMOVE_FREQ_SESSION_RESULT")
    private fun onRemoveSession(sessionId: String, result: Int) {
        // Session results are integers; only 0 triggers a refetch, and any other value leaves the
        // list as it is.
        if (result == 0) {
            fetchSessions()
        }
    }

    @NotificationHandler(name = "kExitSession")
    private fun onExitSession(sessionId: String) {
        // Returns early when no session adapter exists yet; otherwise it refetches only if the
        // exited session is currently listed.
        val containSession = expandSessionGroupAdapter?.let {
            (it.adapter as SessionListAdapter?)?.let {
                it.containSession(sessionId)
            }
        } ?: return
        if (containSession) {
            fetchSessions()
        }
    }

    @NotificationHandler(name = "FREQ_DATA_READY")
    fun onFreqDataReady() {
        // Skips the refetch until the outer adapter exists.
        adapter ?: return

        fetchUsers()
        fetchSessions()
        fetchDepartments()
    }


    @NotificationHandler(name = "kStateDeptInfoNotification")
    fun onStateNotification(stateSort: Boolean, entId: Int, deptIds: List<Long>) {
        // The parameters are not read; every row is redrawn.
        this.adapter?.let {
            it.notifyDataSetChanged()
        }
    }
    @NotificationHandler(name = "NOTIFICATION_SET_ORG_SORT_PREFERENCE")
    internal fun onOrgSortPreference() {
        // Re-sorts the current user list in place, with no refetch. With no user adapter yet,
        // nothing is sorted but the refresh still runs.
        val list = expandUserGroupAdapter?.let {
            it.adapter as UserListAdapter?
        }?.let {
            it.list
        }

        list?.let {
            Utils.sortUISimpleUserInfo(it)
        }

        adapter?.let {
            it.notifyDataSetChanged()
        }

    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private fun onNewUserAvatarDownloaded(gid: String) {
        // Redraws only when the downloaded avatar's gid, compared as text, matches
        // UserActivity.lastGid.
        if (UserActivity.lastGid.toString() == gid) {
            this.adapter?.let {
                it.notifyDataSetChanged()
            }
        }
    }

    @NotificationHandler(name = "NOTIFICATION_MY_INFO_CHANGED")
    private fun onMyInfoChanged() {
        updateWaterMark()
    }

    @NotificationHandler(name = "NOTIFICATION_WATER_MARK_PREFERENCE")
    private fun updateWaterMark() {
        // Uses the watermark text while the watermark setting is on and null otherwise; it also
        // runs directly from onCreateView and onMyInfoChanged.
        recyclerView?.setWaterMarkText(if (YDApiClient.getModelManager().settingModel.isOpenWaterMark) UiUtils.waterMarkText else null, -1)
    }

    /**
     * Outer adapter that joins the three sections; it is null until onCreateView assigns it.
     */
    private var adapter: ListGroupAdapter? = null
    /**
     * The three section headers are readable from outside but set only here, and each holds its
     * section's current inner adapter.
     */
    var expandUserGroupAdapter: ExpandGroupAdapter? = null
        private set
    var expandSessionGroupAdapter: ExpandGroupAdapter? = null
        private set
    var expandDepartmentGroupAdapter: ExpandGroupAdapter? = null
        private set
    var recyclerView: YDRecyclerView? = null
        private set
}
