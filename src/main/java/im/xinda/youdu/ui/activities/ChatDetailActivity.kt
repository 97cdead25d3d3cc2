/*
 * Shows the settings screen for one conversation (one-to-one, multi-person session or channel) as
 * a RecyclerView of Group objects drawn by ListGroupAdapter, with one group backed by
 * ChatMemberAdapter for the member grid. handleIntent loads the SessionInfo and switch states, and
 * updateForRight derives the user's rights from it. updateGroups then rebuilds the whole groups
 * list from those flags, while updateMember loads member details on a background executor and
 * bindChatMemberView puts them into the adapter and title. Clicks are dispatched by comparing item
 * tags with localized strings, and most edits call a model method whose callback refreshes the
 * list or shows an error. NotificationHandler methods react to outside changes by re-reading
 * SessionInfo and repeating the rights, group and member steps.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONArray
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.internal.utils.PathUtils

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo
import im.xinda.youdu.sdk.datastructure.tables.UserInfo
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.ChannelInfo
import im.xinda.youdu.sdk.item.UIPeopleInfo
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.notification.NotificationCenter
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.lib.utils.FileUtils
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.model.YDLoginModel
import im.xinda.youdu.sdk.service.DelegateService
import im.xinda.youdu.sdk.utils.ExpressUtils
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.sdk.utils.OperationManager.OperationManager
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.ChatMemberAdapter
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.OnGroupItemClickListener
import im.xinda.youdu.ui.adapter.items.AnnouncementItem
import im.xinda.youdu.ui.adapter.items.ListButtonItem
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.dialog.ConfirmDialog
import im.xinda.youdu.ui.dialog.DialogButtonClick
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.dialog.TextDialog
import im.xinda.youdu.ui.fragment.HeadPreviewFragment
import im.xinda.youdu.ui.fragment.SessionFragment
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.presenter.PermissionPresenter
import im.xinda.youdu.ui.widget.SwitchView

import java.util.ArrayList
import java.util.Collections

class ChatDetailActivity : BaseActivity(), ChatMemberAdapter.MemberLayoutListener {

    companion object {

        /**
         * Request codes matched in onActivityResult. The literal code 2 used for the album picker
         * goes through the same method, so all of these values must stay distinct from it and from
         * each other.
         */
        const val MEMBER_AT = 4099
        const val SEARCH_AT = 4100
        const val SELECT_AT = 4101
        const val MULTI_SELECT_AT = 4102
        const val AT_CAMERA = 4103
        const val AT_READ = 4104
        const val USER_AT = 1
    }

    lateinit var memberGroup: Group
    /**
     * Search and background group; a new instance is created on every updateGroups call.
     */
    var groupHistoryAndBackground: Group? = null
    /**
     * Rebuilt in place by updateGroups. ListGroupAdapter is given this same list instance, so the
     * list is cleared and refilled rather than reassigned.
     */
    var groups: MutableList<Group> = ArrayList()
    var adapter: ListGroupAdapter? = null
    var chatMemberAdapter: ChatMemberAdapter? = null
    lateinit var recyclerView: RecyclerView
    lateinit var headFrameLayout: FrameLayout
    var channelInfo: ChannelInfo? = null
    lateinit var sessionInfo: SessionInfo
    /**
     * Alias of this activity, used inside anonymous listeners where this would mean the listener
     * object.
     */
    var context: ChatDetailActivity = this
    var fragment: HeadPreviewFragment? = null
    /**
     * Switch states loaded in handleIntent; isSpeaker and isSilent also choose the action-bar
     * title decoration in updateBarTile.
     */
    private var isSpeaker = false
    private var isFreq = false
    private var isSilent = false
    private var isSticky = false
    private var adminIsMe = false  //群管理是我
    /**
     * Rights computed in updateForRight and read by updateGroups, the click handler and the
     * member-layout callbacks.
     */
    private var initiatorIsMe = false
    private var canEdit = false
    private var canAdd = false
    private var canExit = false
    /**
     * Read in updateMember and onUserDetail; when true, member job titles are left blank.
     */
    private var hidePosition = false
    /**
     * Starts true, so the manage entry is shown until updateMember finds that no listed member is
     * initiator or admin; onSessionAdminChanged sets it back to true.
     */
    private var existManager = true

    /**
     * Most recent ConfirmDialog opened by the edit methods, kept so onPause can hide its keyboard.
     */
    private var dialog: ConfirmDialog? = null

    /**
     * Reads sessionId and the optional channelInfo, then loads the session and its switch states.
     * Returns true early when no id is given, which leaves sessionInfo uninitialized; this is why
     * onDestroy checks isInitialized. It also returns true when the lookup yields a SessionInfo
     * with an empty id. It returns false only after all four flags are set.
     */
    override fun handleIntent(intent: Intent?): Boolean {

        val sessionId = intent?.getStringExtra("sessionId").orEmpty()
        channelInfo = intent?.getParcelableExtra("channelInfo")
        if (sessionId.isEmpty()) {
            return true
        }

        // A lookup miss is replaced by a new SessionInfo, so the id check below runs on a non-null
        // object.
        sessionInfo = YDApiClient.getModelManager().sessionModel.findSessionInfo(sessionId)
                ?: SessionInfo()

        if (sessionInfo.sessionId.isEmpty()) {
            return true
        }

        isSpeaker = YDApiClient.getModelManager().settingModel.isEarphoneMode

        isFreq = UIModel.isFreq(sessionInfo)

        isSilent = YDApiClient.getModelManager().settingModel.isSlientSession(sessionId) //获取免打扰状态

        isSticky = YDApiClient.getModelManager().collectionModel.isStickySession(sessionId) //获取置顶状态

        return false
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    /**
     * Reads sessionInfo, so it relies on handleIntent having initialized it.
     */
    override fun initSetting(setting: BaseActivity.Setting) {
        setting.title = if (sessionInfo.isChannelOnly) LanguageUtil.getString(R.string.channel_detail) else LanguageUtil.getString(R.string.group_detail)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
        headFrameLayout = findViewById(R.id.head_fl)
    }

    /**
     * updateForRight must run before updateGroups, because the group layout and the clickable and
     * exit rows depend on the rights flags it sets.
     */
    override fun loadDataAndBindListeners() {
        updateForRight()
        updateGroups()
        val activity = this
        // Created after updateGroups. The member group's GroupHelper reads chatMemberAdapter
        // through a getter on each access, so the group added earlier still finds this instance.
        chatMemberAdapter = ChatMemberAdapter(activity, null)
        chatMemberAdapter!!.listener = this
        // The adapter shares the groups list. The notifyDataSetChanged inside the first
        // updateGroups call did nothing because adapter was still null.
        adapter = ListGroupAdapter(activity, groups)
        adapter?.setOnGroupItemClick(object : OnGroupItemClickListener {
            // row indexes groups and position indexes the item within that group. Row 0 is the
            // header group of switches and editable fields; any other row is matched by the item's
            // tag.
            override fun onGroupItemClick(view: View, row: Int, position: Int) {
                if (row == 0) {
                    // Tags are compared with localized strings, so an item's tag must equal the
                    // string its branch checks for that branch to run.
                    val info = groups[row].getItem(position).tag
                    if (info == LanguageUtil.getString(R.string.head)) {
                        // Tapping the avatar image opens the preview; tapping elsewhere on the
                        // head row offers camera or album.
                        if (view.id == R.id.list_group_item_headview) {
                            showFragment(view)
                            return
                        }
                        showChangeHeadDialog()
                    } else if (info == LanguageUtil.getString(R.string.group_name)) {
                        showRenameDialog(sessionInfo.title)
                    } else if (info == LanguageUtil.getString(R.string.channel_name)) {
                        showChannelRenameDialog(sessionInfo.title)
                    } else if (info == LanguageUtil.getString(R.string.common_groups)) {
                        // The common-groups switch is blocked on servers that do not report 3.1
                        // support, before any state is changed.
                        if (!YDApiClient.getModelManager().settingModel.isServerSupport3_1) {
                            showAlterDialog(LanguageUtil.getString(R.string.server_too_old_please_contact_admin_to_upgrade))
                            return
                        }
                        // The SwitchView has already flipped, and its state is copied into the
                        // item and isFreq before the model call. A non-zero result handled by
                        // onAddSessionResult or onRemoveSessionResult restores the switch from
                        // UIModel.isFreq.
                        val isSet = (view as SwitchView).isOpened
                        groups[row].getButtonItem(position).on = isSet
                        isFreq = isSet
                        if (isSet) {
                            YDApiClient.getModelManager().collectionModel.addSession(sessionInfo.sessionId)
                        } else {
                            YDApiClient.getModelManager().collectionModel.removeSession(sessionInfo.sessionId)
                        }
                    } else if (info == LanguageUtil.getString(R.string.msg_mute)) {
                        // The mute state is applied to the item and title first. The callback
                        // undoes it when the code is null or non-zero, setting isSilent to the
                        // negation of pair.second. Example: if the user switches mute on and the
                        // callback receives (7, true), error code 7 is shown and isSilent becomes
                        // false.
                        val isSet = (view as SwitchView).isOpened
                        groups[row].getButtonItem(position).on = isSet
                        isSilent = isSet
                        updateBarTile()
                        YDApiClient.getModelManager().settingModel.setSlientSession(sessionInfo.sessionId, isSilent, { pair ->
                            if (!(pair.first != null && pair.first == 0)) {
                                showHint(LanguageUtil.getString(R.string.fs_error_code, pair.first.toString()), false)
                                isSilent = !pair.second
                                groups[row].getButtonItem(position).on = isSilent
                                adapter?.notifyDataSetChanged()
                                updateBarTile()
                            }
                        })
                    } else if (info == LanguageUtil.getString(R.string.sticky_session)) {
                        // There is no failure callback here, so the switch keeps the chosen state.
                        // SessionFragment.maxTimeForSticky is passed as the time value for the
                        // sticky entry.
                        val set = (view as SwitchView).isOpened
                        groups[row].getButtonItem(position).on = set
                        isSticky = set
                        YDApiClient.getModelManager().collectionModel.updateStickySession(sessionInfo.sessionId, isSticky, SessionFragment.maxTimeForSticky)
                    } else if (info == LanguageUtil.getString(R.string.group_management)) {
                        // Group and channel management both open the same session-manage screen.
                        ActivityDispatcher.gotoSessionManage(this@ChatDetailActivity.context, sessionInfo.sessionId)
                    } else if (info == LanguageUtil.getString(R.string.channel_manage)) {
                        ActivityDispatcher.gotoSessionManage(this@ChatDetailActivity.context, sessionInfo.sessionId)
                    } else if (info == LanguageUtil.getString(R.string.apply_to_be_an_admin)) {
                        showConfirmDialog(LanguageUtil.getString(R.string.confirm_to_be_an_admin), ChatDetailActivityLoadDataAndBindListenersOnGroupItemClickClosure1x2(this@ChatDetailActivity), LanguageUtil.getString(R.string.determine), LanguageUtil.getString(R.string.cancel))
                    } else if (info == LanguageUtil.getString(R.string.auto_translate)) {
                        // Unlike the other switches, the new state is the item's stored flag
                        // inverted rather than read from the view. The item must therefore already
                        // hold the current state, which updateTranslationSetting provides.
                        groups[row].getButtonItem(position).also { it.on = !groups[row].getButtonItem(position).on }
                        YDApiClient.getModelManager().settingModel.setSessionTranslation(sessionInfo.sessionId, groups[row].getButtonItem(position).on)
                    }
                    // Row 0 clicks never fall through to the tag checks below.
                    return
                } else {
                    if (groups[row].getItem(position).tag == LanguageUtil.getString(R.string.channel_description) && sessionInfo.isChannelOnly) {
                        val info = groups[row].getItem(position) as (AnnouncementItem)
                        // Only admins can edit the channel description; taps by other users do
                        // nothing.
                        if (adminIsMe) {
                            showChannelDescriptionDialog(channelInfo?.description)
                        }
                    }


                    // In sessions and channel comments, groups[1] is the announcement placeholder
                    // added by updateGroups, so row 1 is treated as the announcement.
                    if (sessionInfo.isSession || sessionInfo.isChannelComment) {
                        if (row == 1) {
                            val info = groups[row].getItem(position) as (AnnouncementItem)
                            val content = info.content
                            // For an empty announcement, only admins or users in the announcement
                            // modifier list may create one; others see an explanation. For a
                            // non-empty one, the viewer opens with that same check as its edit
                            // permission.
                            if (content == null || content.isEmpty()) {
                                if (!adminIsMe && !isAuthMember()) {
                                    showAlterDialog(LanguageUtil.getString(R.string.edit_announcement_but_not_admin_tip))
                                    return
                                }
                                ActivityDispatcher.gotoAnnouncementEdit(this@ChatDetailActivity.context, sessionInfo.sessionId, info.title, info.content)
                            } else {
                                ActivityDispatcher.gotoAnnouncement(this@ChatDetailActivity.context, sessionInfo.sessionId, adminIsMe || isAuthMember())
                            }
                            return
                        }
                    }
                    // The remaining checks are independent ifs on the tag, each opening its own
                    // screen or dialog.
                    if (groups[row].getItem(position).tag == LanguageUtil.getString(R.string.session_space)) {
                        ActivityDispatcher.gotoSessionSpace(this@ChatDetailActivity.context, sessionInfo.sessionId)
                    }

                    if (groups[row].getItem(position).tag == LanguageUtil.getString(R.string.search_session_content)) {
                        ActivityDispatcher.gotoSessionSearch(this@ChatDetailActivity.context, sessionInfo.sessionId, SEARCH_AT)
                    }

                    if (groups[row].getItem(position).tag == LanguageUtil.getString(R.string.current_session_background)) {
                        ActivityDispatcher.gotoChatBackground(this@ChatDetailActivity.context, sessionInfo.sessionId)
                    }

                    if (groups[row].getItem(position).tag == LanguageUtil.getString(R.string.clear_history)) {
                        // A one-entry menu. The callback returns on "/out_side" without
                        // dismissing; otherwise it dismisses, and only the clear-all entry clears
                        // local messages of this session.
                        val dataList = ArrayList<String>()
                        dataList.add(LanguageUtil.getString(R.string.clear_all_msgs_in_session_locally))
                        val selectedListDialog = ListDialog(this@ChatDetailActivity.context, dataList)
                        selectedListDialog.setOnItemClickListener(ListDialog.OnItemClickListener { name ->
                            if ("/out_side" == name) {
                                return@OnItemClickListener
                            }
                            selectedListDialog.dismiss()
                            if (LanguageUtil.getString(R.string.clear_all_msgs_in_session_locally) == name) {
                                YDApiClient.getModelManager().msgModel.clearMessageInfo(sessionInfo.sessionId)
                            }
                        })
                        selectedListDialog.show()
                    }
                    if (groups[row].getItem(position).tag == LanguageUtil.getString(R.string.exit_group)) {
                        // The initiator gets the transfer prompt instead of the plain exit prompt.
                        if (initiatorIsMe) {
                            showConfirmDialog(LanguageUtil.getString(R.string.transfer_prompt), ChatDetailActivityLoadDataAndBindListenersOnGroupItemClickClosure1x4(this@ChatDetailActivity), LanguageUtil.getString(R.string.transfer), LanguageUtil.getString(R.string.cancel))
                        } else {
                            showConfirmDialog(LanguageUtil.getString(R.string.exit_session_prompt), ChatDetailActivityLoadDataAndBindListenersOnGroupItemClickClosure1x5(this@ChatDetailActivity), LanguageUtil.getString(R.string.determine), LanguageUtil.getString(R.string.cancel))
                        }
                    }

                    if (groups[row].getItem(position).tag == LanguageUtil.getString(R.string.leave_channel)) {
                        // Same split for channels: the initiator is offered a transfer, other
                        // users an unsubscribe confirmation.
                        if (initiatorIsMe) {
                            showConfirmDialog(LanguageUtil.getString(R.string.transfer_channel_prompt), ChatDetailActivityLoadDataAndBindListenersOnGroupItemClickClosure1x6(this@ChatDetailActivity), LanguageUtil.getString(R.string.transfer), LanguageUtil.getString(R.string.cancel))
                        } else {
                            showConfirmDialog(LanguageUtil.getString(R.string.exit_channel_prompt), ChatDetailActivityLoadDataAndBindListenersOnGroupItemClickClosure1x7(this@ChatDetailActivity), LanguageUtil.getString(R.string.determine), LanguageUtil.getString(R.string.cancel))
                        }
                    }

                    if (groups[row].getItem(position).tag == LanguageUtil.getString(R.string.share_channel)) {
                        ActivityDispatcher.gotoChannelShare(this@ChatDetailActivity.context, sessionInfo.sessionId)
                    }
                }
            }

        })
        // The RecyclerView is set up only after the adapter and its click listener are complete.
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(ListGroupDecoration())
        recyclerView.adapter = adapter
    }

    /**
     * Finds or adds the HeadPreviewFragment in head_fl under a fixed tag, so a fragment the
     * FragmentManager already holds is reused instead of being added again. It then shows the
     * fragment animating from the tapped view's bounds to the full frame. The start rect is in
     * screen coordinates shifted up by the status bar height. Example: a 100x100 view at (40, 300)
     * with a 60 px status bar gives Rect(40, 240, 140, 340).
     */
    public fun showFragment(v: View) {
        if (fragment == null) {

            fragment = supportFragmentManager.findFragmentByTag("ProfileActivity-HeadPreviewFragment") as HeadPreviewFragment?
            if (fragment == null) {
                fragment = HeadPreviewFragment()
                // commitAllowingStateLoss does not throw if the activity state was already saved.
                supportFragmentManager.beginTransaction()
                        .add(R.id.head_fl, fragment!!, "ProfileActivity-HeadPreviewFragment")
                        .commitAllowingStateLoss()
            }
        }
        val show = fragment?.isShow ?: return

        fragment?.setSessionId(sessionInfo.sessionId)
        val local = IntArray(2)
        v.getLocationOnScreen(local)
        val start = Rect(local[0], local[1] - Utils.getStatusBarHeight(context), local[0] + v.width, local[1] - Utils.getStatusBarHeight(context) + v.height)
        val end = Rect(0, 0, headFrameLayout.width, headFrameLayout.height)
        fragment?.show(start, end)
    }

    /**
     * Maps the chosen label to 0 (camera) or 1 (album) by comparing it with the list entries; any
     * other name gives -1, which doSelectSource ignores. The "/out_side" value returns without
     * dismissing the dialog.
     */
    public fun showChangeHeadDialog() {
        val extraData = ArrayList<String>()
        extraData.add(LanguageUtil.getString(R.string.take_pic))
        extraData.add(LanguageUtil.getString(R.string.select_from_album))
        val dialog = ListDialog(context, extraData)
        dialog.setOnItemClickListener(ListDialog.OnItemClickListener { name ->
            if ("/out_side" == name) {
                return@OnItemClickListener
            }
            dialog.dismiss()
            val source = if (name == extraData[0])
                0
            else if (name == extraData[1])
                1
            else
                -1
            doSelectSource(source)
        })
        dialog.show()
    }

    /**
     * For the camera, it asks for camera permission with request code 3. Once that is granted, it
     * stores a timestamped file name in ChatActivity.cameraName and launches with AT_CAMERA. For
     * the album, it launches the picker with request code 2, which the matching branch of
     * onActivityResult handles.
     */
    private fun doSelectSource(source: Int) {
        when (source) {
            0 -> {
                PermissionPresenter.checkPermission(object : PermissionPresenter.PermissionListener() {
                    override fun getActivity(): BaseActivity {
                        return this@ChatDetailActivity.context
                    }

                    override fun onPermissionsGranted(requestCode: Int, isAsk: Boolean) {
                        when (requestCode) {
                            3 -> {
                                // The file name is kept in a shared static because
                                // onActivityResult rebuilds the photo path from it when the
                                // AT_CAMERA result arrives.
                                ChatActivity.cameraName = "IMG_" + System.currentTimeMillis() + ".jpg"
                                ActivityDispatcher.gotoCamera(this@ChatDetailActivity, ChatActivity.cameraName, AT_CAMERA)
                            }
                        }
                    }
                }, PermissionPresenter.permissionsCamera, 3, true)
            }
            1 -> ActivityDispatcher.selectPhotoFromAlbum(this, 2)
            else -> {
            }
        }
    }

    /**
     * True when the own gid is in the list returned by syncGetAnnounceModifier. The lookup runs as
     * an OperationTask posted to OperationManager, and task.get() waits for its value, so the
     * caller blocks until the lookup completes.
     */
    private fun isAuthMember(): Boolean {
        val myGid = YDApiClient.getModelManager().ydAccountInfo.gid
        val task = OperationTask({ YDApiClient.getModelManager().collectionModel.syncGetAnnounceModifier(sessionInfo.sessionId).contains(myGid) })
        OperationManager.post(task)
        return task.get()
    }

    /**
     * Member loading and the translation switch state are deferred to this secondary step after
     * the first layout.
     */
    override fun initSecondaryIfOvermuch() {
        updateMember()//获得群成员
        updateTranslationSetting()
    }

    /**
     * Reads the session's translation flag through a callback and writes it into the
     * auto-translate item. getTranslateItem picks that item's index by layout size.
     */
    fun updateTranslationSetting() {
        YDApiClient.getModelManager().settingModel.isSessionTranslationOn(sessionInfo.sessionId) { on ->
            getTranslateItem()?.let { it.on = on }
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Hides the keyboard of an open edit dialog when the activity pauses.
     */
    override fun onPause() {
        super.onPause()
        if (dialog != null) {
            if (dialog!!.isShowing) {
                dialog!!.hideKeyboard()
            }
        }
    }

    /**
     * Drops the user-state subscription that bindChatMemberView registered under this activity's
     * tag. If sessionInfo was set, it then asks the avatar model to check the session head, or,
     * for non-session conversations, the other user's head when otherGid is non-zero.
     */
    override fun onDestroy() {
        super.onDestroy()
        YDApiClient.getModelManager().stateModel.unsignUserListStateForActivity(tag)
        if (!::sessionInfo.isInitialized) {
            return
        }
        if (sessionInfo.isSession) {
            YDApiClient.getModelManager().avatarModel.checkHeadAndDownload(sessionInfo.sessionId, false, true)
        } else {
            val otherGid = sessionInfo.otherGid
            if (otherGid != 0L) {
                YDApiClient.getModelManager().avatarModel.checkHeadAndDownload(otherGid.toString(), false, true)
            }
        }
    }

    /**
     * Copies the three rights from SessionInfo and computes admin and initiator only for sessions
     * and channels, so both stay false in one-to-one chats. The isAuthMember call posted to the
     * global executor discards its result.
     */
    private fun updateForRight() {
        canEdit = sessionInfo.canEdit()
        canAdd = sessionInfo.canAdd()
        canExit = sessionInfo.canExit()
        val gid = YDLoginModel.getGid()
        adminIsMe = (sessionInfo.isSession || sessionInfo.isChannel) && sessionInfo.isAdmin(gid)
        initiatorIsMe = (sessionInfo.isSession || sessionInfo.isChannel) && sessionInfo.isInitiator(gid)
        TaskManager.getGlobalExecutor().post(object : Task() {
            override fun run() {
                isAuthMember()
            }
        })
    }

    /**
     * Rebuilds every group from the current flags. For sessions and channels, group 0 holds one
     * entry per add call: head 0, name 1, mute 2, sticky 3, common groups 4, translate 5, manage
     * 6. For one-to-one chats it holds mute 0, sticky 1, translate 2. getTranslateItem and
     * onSessionTitleChanged rely on these indexes.
     */
    private fun updateGroups() {
        groups.clear()

        val group: Group
        if (sessionInfo.isSession || sessionInfo.isChannel) {//多人会话 或Channel

            // In sessions, the name row is clickable with the edit right or as admin; in channels,
            // only as admin.
            var canModify = canEdit or adminIsMe
            if (sessionInfo.isChannel) {
                canModify = adminIsMe
            }

            group = Group()
                    .addSessionHeadItem(sessionInfo.sessionId)
                    .addItem(ListTextItem.Builder(if (sessionInfo.isChannelOnly) LanguageUtil.getString(R.string.channel_name) else LanguageUtil.getString(R.string.group_name)).setText(if (sessionInfo.title != null) {
                        if (sessionInfo.title.isNotEmpty()) sessionInfo.title else LanguageUtil.getString(R.string.undefined)
                    } else {
                        LanguageUtil.getString(R.string.undefined)
                    }).setClickable(canModify).builder())
                    .addButtonItem(LanguageUtil.getString(R.string.msg_mute), isSilent)
                    .addButtonItem(LanguageUtil.getString(R.string.sticky_session), isSticky)
                    .addButtonItem(LanguageUtil.getString(R.string.common_groups), isFreq)
                    .addButtonItem(LanguageUtil.getString(R.string.auto_translate))
                    .addTextItem(if (existManager) LanguageUtil.getString(if (sessionInfo.isChannelOnly) R.string.channel_manage else R.string.group_management) else LanguageUtil.getString(R.string.apply_to_be_an_admin))

        } else {//一对一会话

            group = Group().addButtonItem(LanguageUtil.getString(R.string.msg_mute), isSilent)
                    .addButtonItem(LanguageUtil.getString(R.string.sticky_session), isSticky)
                    .addButtonItem(LanguageUtil.getString(R.string.auto_translate))
        }
        groups.add(group)
        // The announcement placeholder starts with null title and content; the fetch at the end of
        // this method fills it.
        if (sessionInfo.isSession || sessionInfo.isChannelComment) {
            groups.add(Group().addItem(AnnouncementItem.create(null, null)))
        }

        if (sessionInfo.isChannelOnly) {
            // When the placeholder above was not added, this item sits at groups[1].
            // onAnnouncementUpdated writes into groups[1] item 0, which is how a saved channel
            // description reaches this row.
            groups.add(Group().addItem(AnnouncementItem.create("", channelInfo?.description).also { it.tag = LanguageUtil.getString(R.string.channel_description) }))
        }

        if (sessionInfo.isGroup) {
            groups.add(Group()
                    .addItem(ListTextItem.Builder(LanguageUtil.getString(R.string.session_space))
                            .builder()))
        }

        groupHistoryAndBackground = Group().addItem(ListTextItem.Builder(LanguageUtil.getString(R.string.search_session_content)).builder())
                .addItem(ListTextItem.Builder(LanguageUtil.getString(R.string.current_session_background)).builder())
        groups.add(
                groupHistoryAndBackground!!)

        // Channels get neither the member grid group nor the clear-history row.
        if (!sessionInfo.isChannel) {
            groups.add(
                    Group().setGroupHelper(object : GroupHelper() {
                        override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? get() {
                            return chatMemberAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                        }
                    }))
            groups.add(Group()
                    .addItem(ListTextItem.Builder(LanguageUtil.getString(R.string.clear_history)).setTextIcon(-1).builder()))
        }
        // The exit or leave row appears for sessions and channels only when the user is admin or
        // has the exit right.
        if ((sessionInfo.isSession || sessionInfo.isChannel) && (adminIsMe || canExit)) {
            groups.add(Group()
                    .addItem(ListTextItem.Builder(if (sessionInfo.isChannelOnly) LanguageUtil.getString(R.string.leave_channel) else LanguageUtil.getString(R.string.exit_group)).setTextIcon(-1).builder()))
        }
        if (sessionInfo.isChannelOnly) {
            groups.add(Group()
                    .addItem(ListTextItem.Builder(LanguageUtil.getString(R.string.share_channel)).setTextIcon(R.drawable.selector_share).builder()))
        }
        adapter?.notifyDataSetChanged()

        // The announcement is fetched again on every rebuild, because each rebuild resets the
        // placeholder to null content.
        if (sessionInfo.isSession) {
            YDApiClient.getModelManager().collectionModel.fetchAnnouncement(sessionInfo.sessionId, true, { info -> onAnnouncementUpdated(sessionInfo.sessionId, info?.title, info?.content) })
        }
    }

    /**
     * A size above 4 means the seven-entry multi-person layout, with translate at index 5;
     * otherwise it is the three-entry one-to-one layout, with translate at index 2. Example: size
     * 7 gives index 5, size 3 gives index 2.
     */
    private fun getTranslateItem(): ListButtonItem? {
        if (groups.get(0).size() > 4) {
            return groups.get(0).getButtonItem(5)
        }
        return groups.get(0).getButtonItem(2)
    }

    /**
     * Reads hidePosition on the calling thread, then builds UIPeopleInfo entries on the global
     * executor. The finished list is posted to the main executor, and avatar checks follow for
     * each member gid.
     */
    private fun updateMember() {
        val myGid = YDLoginModel.getGid()

        hidePosition = YDApiClient.getModelManager().settingModel.isHidePosition

        TaskManager.getGlobalExecutor().post(object : Task() {
            override fun run() {
                val members = ArrayList<UIPeopleInfo>()
                val allSessionMembers = sessionInfo.getMember()
                // Removes duplicate gids in place before user records are looked up.
                Utils.unique(allSessionMembers)
                var DM = false
                val manager = YDApiClient.getModelManager().orgModel
                for (info in (manager.findUserInfo(allSessionMembers))) {
                    // The own entry is skipped only in one-to-one chats, so multi-person lists
                    // include the user; deleted users are always skipped.
                    if ((info.gid == myGid && !(sessionInfo.isSession || sessionInfo.isChannel)) || info.isDeleted) continue //排除自己和被删除用户

                    val uiPeopleInfo = UIModel.toUIPeopleInfo(info)
                    if (hidePosition) {
                        uiPeopleInfo.job = ""
                    }
                    // Stores a pinyin form of the name for sorting.
                    uiPeopleInfo.pinyin = Utils.getPinyinForSort(uiPeopleInfo.name)
                    // Initiator and admin flags are set only in sessions and channels; finding
                    // either one marks that a manager exists.
                    if (sessionInfo.initiator == info.gid && (sessionInfo.isSession || sessionInfo.isChannel)) {
                        uiPeopleInfo.setInitiator(true)
                        DM = true
                    } else {
                        uiPeopleInfo.setInitiator(false)
                    }
                    if (sessionInfo.isAdmin(info.gid) && (sessionInfo.isSession || sessionInfo.isChannel)) {
                        uiPeopleInfo.setAdmin(true)
                        DM = true
                    } else {
                        uiPeopleInfo.setAdmin(false)
                    }
                    members.add(uiPeopleInfo)
                }
                // Example: if the admin has left and no remaining member is initiator or admin,
                // existManager becomes false and the next updateGroups shows the apply-to-be-admin
                // row.
                existManager = DM
                TaskManager.getMainExecutor().post(ChatDetailActivityUpdateMemberRunClosure1x1(this@ChatDetailActivity, members))
                // Avatar checks cover every deduplicated gid, including entries skipped from the
                // displayed list.
                for (gid in allSessionMembers) {
                    DelegateService.getInstance().checkAvatarIfUpdated(this@ChatDetailActivity.context, gid.toString())
                }
            }
        })

    }

    /**
     * Sorts the members, installs them in the member adapter, rebuilds the groups and sets the
     * title with a member count. Example: five members in a session give the group_detail text
     * followed by "(5)". It then subscribes to state changes for these gids under this activity's
     * tag; on each change the adapter list is re-sorted and the view refreshed.
     */
    fun bindChatMemberView(uiPeopleInfos: ArrayList<UIPeopleInfo>) {

        Collections.sort(uiPeopleInfos)
        if (chatMemberAdapter != null) {
            chatMemberAdapter!!.list = uiPeopleInfos
        }
        updateGroups() //更新界面

        var tip = ""
        if (sessionInfo.isSession || sessionInfo.isChannelComment) {
            tip = LanguageUtil.getString(R.string.group_detail) + "(" + uiPeopleInfos.size + ")"
        } else if (sessionInfo.isChannelOnly) {
            tip = LanguageUtil.getString(R.string.channel_detail) + "(" + uiPeopleInfos.size + ")"
        } else {
            tip = LanguageUtil.getString(R.string.conversation_detail)
        }

        sessionTitle = tip

        val gids = ArrayList<Long>()
        for (info in uiPeopleInfos) {
            gids.add(info.gid)
        }
        // This registration is removed in onDestroy through unsignUserListStateForActivity.
        YDApiClient.getModelManager().stateModel.signUserListStateForActivity(tag, gids) {
            val list = chatMemberAdapter?.list
            if (list != null) {
                Collections.sort(list)
                adapter?.notifyDataSetChanged()
            }
        }

        updateBarTile()
    }


    /**
     * Base title set by bindChatMemberView and decorated by updateBarTile.
     */
    private var sessionTitle = ""

    /**
     * Combines the earphone and mute flags: both set uses the listen-and-bother form, then listen
     * only, then bother only, otherwise the plain title.
     */
    private fun updateBarTile() {
        supportActionBar?.title = if (isSpeaker && isSilent)
            ExpressUtils.getListenAndBotherString(sessionTitle)
        else if (isSpeaker)
            ExpressUtils.getListenString(sessionTitle)
        else if (isSilent)
            ExpressUtils.getBotherString(sessionTitle)
        else
            sessionTitle
    }

    /**
     * By operator precedence, this reads as isUser OR (session or channel AND (admin or canAdd)),
     * so one-to-one chats always show the member layout.
     */
    fun canShowMemberLl(): Boolean {
        return (sessionInfo.isUser) || (sessionInfo.isSession || sessionInfo.isChannel) && (adminIsMe || canAdd)
    }

    override fun canShowMemberLayout(): Boolean {
        return canShowMemberLl()
    }

    /**
     * Adding is always offered; removal is offered only to the admin.
     */
    override fun addable(): Boolean {
        return true
    }

    override fun removable(): Boolean {
        return adminIsMe
    }

    /**
     * Passes a copy of the current member gids as preselected users; the picked gids come back
     * under MEMBER_AT.
     */
    override fun onAddMember() {
        val selectedUsers = ArrayList<Long>(sessionInfo.member)
        ActivityDispatcher.gotoMemberManager(context, selectedUsers, MEMBER_AT, sessionInfo)
    }

    /**
     * The selected gids come back under the "select" extra with MULTI_SELECT_AT.
     */
    override fun onRemoveMember() {
        ActivityDispatcher.gotoSessionMemberSelector(context, sessionInfo.sessionId, LanguageUtil.getString(R.string.remove_member),
                LanguageUtil.getString(R.string.remove), false, MULTI_SELECT_AT)
    }

    /**
     * Flips the member grid's collapsed state; it does nothing when chatMemberAdapter is null.
     */
    fun toggleMember() {
        val isClose = chatMemberAdapter?.isClose ?: return
        chatMemberAdapter?.isClose = !isClose
        adapter?.notifyDataSetChanged()
    }

    override fun getParticipantTitle(): String {
        return if (sessionInfo.isChannel) {
            LanguageUtil.getString(R.string.subscribers)
        } else LanguageUtil.getString(R.string.participation)
    }

    /**
     * Opens a four-line editor prefilled with the current description. The update keeps the
     * channel's existing title, and on success the new text goes into groups[1] through
     * onAnnouncementUpdated with an empty title; on failure an alert is shown.
     */
    fun showChannelDescriptionDialog(description: String?) {
        dialog = ConfirmDialog(context).setMultiline(4).setTitle(LanguageUtil.getString(R.string.edit_channel_description))

        dialog?.setOnItemClickListener(object : ConfirmDialog.OnItemClickListener {
            override fun onOK(name: String) {
                YDApiClient.getModelManager().channelModel.updateChannelTitle(channelInfo?.getSessionId(), channelInfo?.getTitle(), name,
                        { pair ->
                            if (pair.first) {
                                onAnnouncementUpdated(channelInfo?.getSessionId()!!, "", name)
                                return@updateChannelTitle
                            }
                            showAlterDialogForOperation(LanguageUtil.getString(R.string.edit_channel_description),
                                    pair.second)
                        })
            }

            override fun onCancel() {}
        })?.show(description)
    }

    /**
     * A blank name is rejected before any request. Only failure is handled in the callback, and
     * the name row is not changed here.
     */
    fun showRenameDialog(title: String?) {
        dialog = ConfirmDialog(context).setTitle(LanguageUtil.getString(R.string.group_name))

        dialog?.setOnItemClickListener(object : ConfirmDialog.OnItemClickListener {
            override fun onOK(name: String) {
                if (name.isNotEmpty()) {
                    YDApiClient.getModelManager().sessionModel.pushUpdateTitle(sessionInfo.sessionId, name,
                            { pair ->
                                if (!pair.first) {
                                    showAlterDialogForOperation(LanguageUtil.getString(R.string.modify_group_name), pair.second)
                                }
                            })
                } else {
                    showHint(LanguageUtil.getString(R.string.group_name_cannot_be_blank), false)
                }
            }

            override fun onCancel() {

            }
        })?.show(title)
    }

    /**
     * Sends the new name together with the channel's existing description. On success only the
     * list is refreshed; on failure an alert is shown.
     */
    fun showChannelRenameDialog(title: String?) {
        dialog = ConfirmDialog(context).setTitle(LanguageUtil.getString(R.string.channel_name))

        dialog?.setOnItemClickListener(object : ConfirmDialog.OnItemClickListener {
            override fun onOK(name: String) {
                if (name.isNotEmpty()) {
                    YDApiClient.getModelManager().channelModel.updateChannelTitle(sessionInfo.sessionId, name, channelInfo?.getDescription(),
                            { pair ->
                                if (!pair.first) {
                                    showAlterDialogForOperation(LanguageUtil.getString(R.string.channel_name_cannot_be_blank),
                                            pair.second)
                                    return@updateChannelTitle
                                }
                                adapter?.notifyDataSetChanged()
                            })
                } else {
                    showHint(LanguageUtil.getString(R.string.channel_name_cannot_be_blank), false)
                }
            }

            override fun onCancel() {

            }
        })?.show(title)
    }

    /**
     * The loading dialog is dismissed in the callback whatever the outcome; only failure shows an
     * alert.
     */
    fun transferAdmin(gid: Long) {
        showLoadingDialog(LanguageUtil.getString(R.string.group_being_transfered))
        YDApiClient.getModelManager().sessionModel.updateAdmin(sessionInfo.sessionId, gid,
                { pair ->
                    dismissLoadingDialog()
                    if (!pair.first) {
                        showAlterDialogForOperation(LanguageUtil.getString(R.string.transfer_this_group), pair.second)
                        return@updateAdmin
                    }
                })
    }

    /**
     * Uses the same admin update as transferAdmin, but with the user's own gid.
     */
    fun applySessionAdmin() {
        showLoadingDialog(LanguageUtil.getString(R.string.applying))
        YDApiClient.getModelManager().sessionModel.updateAdmin(sessionInfo.sessionId, YDLoginModel.getGid(),
                { pair ->
                    dismissLoadingDialog()
                    if (!pair.first) {
                        showAlterDialogForOperation(LanguageUtil.getString(R.string.apply_to_be_an_admin), pair.second)
                        return@updateAdmin
                    }
                })
    }

    /**
     * Result code 0 means success. The chat screen is then closed through the CLOSE_ACTIVITY
     * notification carrying ChatActivity's tag, and this screen finishes; a null or other code
     * shows an alert.
     */
    fun exitSession() {
        showLoadingDialog(LanguageUtil.getString(R.string.exiting))
        YDApiClient.getModelManager().sessionModel.exit(sessionInfo.sessionId,
                { pair ->
                    dismissLoadingDialog()
                    if (pair.first == null || pair.first != 0) {
                        showAlterDialogForOperation(LanguageUtil.getString(R.string.exit_group), pair.second)
                        return@exit
                    }
                    NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", UIModel.getTagByActivityClass(ChatActivity::class.java))
                    finish()
                })
    }

    /**
     * Same flow as exitSession, using channel unsubscription.
     */
    fun exitChannel() {
        showLoadingDialog(LanguageUtil.getString(R.string.exiting))
        YDApiClient.getModelManager().channelModel.unsubscriptChannel(sessionInfo.sessionId,
                { pair ->
                    dismissLoadingDialog()
                    if (pair.first == null || pair.first != 0) {
                        showAlterDialogForOperation(LanguageUtil.getString(R.string.leave_channel), pair.second)
                        return@unsubscriptChannel
                    }
                    NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", UIModel.getTagByActivityClass(ChatActivity::class.java))
                    finish()
                })
    }

    /**
     * Only RESULT_OK results are handled; each branch matches one of the request codes launched
     * from this screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Returns the "user" key to the caller and finishes with the none animation.
            if (requestCode == USER_AT || requestCode == SEARCH_AT) {
                val intent = Intent()
                intent.putExtra("key", "user")
                setResult(Activity.RESULT_OK, intent)
                getWindow().setWindowAnimations(R.anim.none_animation)
                finish()
                return
            } else if (requestCode == MEMBER_AT) {
                if (data == null)
                    return
                // An empty selection is ignored.
                val checkedList = data.getSerializableExtra("SELECTED_GIDS") as ArrayList<Long>
                if (checkedList.isEmpty()) {
                    return
                }
                if (sessionInfo.isSession || sessionInfo.isChannel) {
                    YDApiClient.getModelManager().sessionModel.pushUpdateMemberForAdd(sessionInfo.sessionId, checkedList
                    ) { pair ->
                        if (!pair.first) {
                            showAlterDialogForOperation(LanguageUtil.getString(R.string.add_member), pair.second)
                        }
                    }
                } else {
                    // For a one-to-one chat, the existing members plus the selected ones are used
                    // to create a new multi-person session instead of changing this one.
                    val list = ArrayList<Long>(sessionInfo.member)
                    list.addAll(checkedList)
                    YDApiClient.getModelManager().sessionModel.createMutipleSession(list)
                }
            } else if (requestCode == MULTI_SELECT_AT) {
                if (data == null)
                    return
                // The loading dialog is shown before the request and dismissed in its callback.
                showLoadingDialog(LanguageUtil.getString(R.string.removing_member))
                val selected = data.getSerializableExtra("select") as ArrayList<Long>
                YDApiClient.getModelManager().sessionModel.pushUpdateMemberForRemove(sessionInfo.sessionId, selected
                ) { pair ->
                    dismissLoadingDialog()
                    if (!pair.first) {
                        showAlterDialogForOperation(LanguageUtil.getString(R.string.remove_member), pair.second)
                    }
                }
            } else if (requestCode == AT_CAMERA) {
                // Rebuilds the photo path from the name stored in doSelectSource.
                val path = FileUtils.SYSTEM_ALBUM_PATH + "/" + ChatActivity.cameraName
                YDApiClient.getModelManager().channelModel.updateChannelHead(sessionInfo.sessionId, path)
            } else if (requestCode == SELECT_AT) {
                if (data == null)
                    return
                // gid defaults to 0 when the extra is missing.
                val gid = data.getLongExtra("gid", 0)
                val name = data.getStringExtra("name")

                val dialog1 = TextDialog(context).setContent(LanguageUtil.getString(R.string.fs_transfer_confirm_prompt, name))
                        .setTitle(LanguageUtil.getString(R.string.transfer_this_group))
                        .setFirstButton(LanguageUtil.getString(R.string.determine))
                        .setSecondButton(LanguageUtil.getString(R.string.cancel))
                        .setDialogButtonClick(object : DialogButtonClick {
                            override fun onClick(buttonName: String) {
                                if (buttonName == LanguageUtil.getString(R.string.determine)) {
                                    transferAdmin(gid)
                                }
                            }
                        })
                // The dialog is not cancelable, so only its buttons close it; only the determine
                // button starts the transfer.
                dialog1.setCancelable(false)
                dialog1.show()

            } else if (requestCode == 2) {
                // Paths of all selected items are resolved, but only the first one is uploaded as
                // the head.
                val mSelected = Matisse.obtainResult(data)
                val initSize = mSelected.size
                val pathList = ArrayList<String>()
                for (i in 0 until mSelected.size) {
                    pathList.add(PathUtils.getPath(this, mSelected[i]))
                }
                if (initSize != 0) {
                    YDApiClient.getModelManager().channelModel.updateChannelHead(sessionInfo.sessionId, pathList[0])
                }
            }
        }
    }

    /**
     * Drops the cached head image whatever the result, so the next draw loads the new one.
     */
    @NotificationHandler(name = "NOTIFICATION_UPLOAD_CHANNEL_AVATAR_RESULT")
    internal fun onAvatarChangeed(result: Boolean) {
        ImageLoader.getInstance().removeHead(sessionInfo.sessionId)
        adapter?.notifyDataSetChanged()
    }

    /**
     * On a failure code or null session, it shows the failure hint. Otherwise it returns the
     * "create" key and new session id to the caller, switches this screen to the new session, and
     * recomputes rights and members.
     */
    @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
    fun onCreateMultiSessionSuccess(code: Int, sessionInfo: SessionInfo?) {
        if (code != 0 || sessionInfo == null) {
            showHint(Utils.getCreateMultipleSessionFailureString(code), false)
            return
        }
        val intent = Intent()
        intent.putExtra("key", "create")
        intent.putExtra("sessionId", sessionInfo.sessionId)
        setResult(Activity.RESULT_OK, intent)
        // The parameter shadows the field, so this. is needed to replace the screen's session.
        this.sessionInfo = sessionInfo
        updateForRight()
        updateMember()
    }

    /**
     * Applies only to sessions and channels; it writes the reloaded title into the name row at
     * index 1 of group 0.
     */
    @NotificationHandler(name = "kSessionTitleChange")
    fun onSessionTitleChanged(sessionId: String, newTitle: String) {
        if (sessionId != sessionInfo.sessionId) {
            return
        }

        if (!(sessionInfo.isSession || sessionInfo.isChannel)) {
            return
        }

        sessionInfo = YDApiClient.getModelManager().sessionModel.findSessionInfo(sessionId)
        groups.get(0).getTextItem(1).text = sessionInfo.title
        adapter?.notifyDataSetChanged()
    }

    /**
     * Rights are recomputed before updateMember, so the rebuild that follows the member load uses
     * the new flags.
     */
    @NotificationHandler(name = "kSessionMemberChange")
    private fun onSessionMemberChanged(sessionId: String) {
        if (sessionInfo.sessionId != sessionId) {
            return
        }

        sessionInfo = YDApiClient.getModelManager().sessionModel.findSessionInfo(sessionId)
        updateForRight()

        updateMember()
    }

    /**
     * Rights change the set of visible rows, so the groups are rebuilt from the reloaded session.
     */
    @NotificationHandler(name = "kSessionRightChange")
    private fun onSessionRightChanged(sessionId: String) {
        if (sessionInfo.sessionId != sessionId) {
            return
        }

        sessionInfo = YDApiClient.getModelManager().sessionModel.findSessionInfo(sessionId)
        updateForRight()

        updateGroups()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Recomputes the initiator and admin marks on the already-loaded member list without reloading
     * it, re-sorts it, and then refreshes rights and groups.
     */
    @NotificationHandler(name = "kSessionAdminChange")
    private fun onSessionAdminChanged(sessionId: String) {
        if (sessionInfo.sessionId != sessionId) {
            return
        }

        sessionInfo = YDApiClient.getModelManager().sessionModel.findSessionInfo(sessionId)

        val list = chatMemberAdapter?.list!!
        existManager = true
        for (peopleInfo in list) {
            peopleInfo.setInitiator(sessionInfo.initiator == peopleInfo.gid && (sessionInfo.isSession || sessionInfo.isChannel))
            peopleInfo.setAdmin(sessionInfo.isAdmin(peopleInfo.gid) && (sessionInfo.isSession || sessionInfo.isChannel))
        }
        Collections.sort(list)
        updateForRight()

        updateGroups()
    }


    /**
     * Shows whether any local messages of this session were removed.
     */
    @NotificationHandler(name = "DELETE_MESSAGE")//清除本地聊天记录
    private fun onDeleteMessageInfo(result: Boolean, sesionId: String) {
        if (sessionInfo.sessionId != sesionId) {
            return
        }

        val hint = if (result)
            R.string.msgs_in_this_session_has_been_moved_locally
        else
            R.string.no_msgs_to_remove_in_this_sesison

        showHint(LanguageUtil.getString(hint), true)
    }

    /**
     * Adding and removing share one handler, because both roll back the same switch.
     */
    @NotificationHandler(name = "ADD_FREQ_SESSION_RESULT")
    private fun onAddSessionResult(sessionId: String, result: Int) {
        onRemoveSessionResult(sessionId, result)
    }

    /**
     * A result of 0 is success and needs nothing. Otherwise it shows the error code, re-reads the
     * real state with UIModel.isFreq and resets the common-groups switch, which is found by label.
     */
    @NotificationHandler(name = "REMOVE_FREQ_SESSION_RESULT")
    private fun onRemoveSessionResult(sessionId: String, result: Int) {
        if (sessionId != sessionInfo.sessionId) {
            return
        }
        if (result == 0) {
            return
        }
        isFreq = UIModel.isFreq(sessionInfo)
        showHint(LanguageUtil.getString(R.string.fs_error_code, result.toString()) , false)
        val item = groups.get(0).findItem(LanguageUtil.getString(R.string.common_groups)) ?: return
        (item as ListButtonItem).on = isFreq
        adapter?.notifyDataSetChanged()
    }

    /**
     * Refreshes the list only on success.
     */
    @NotificationHandler(name = "ADD_FREQ_USER_RESULT")
    internal fun onAddFreqUsers(gid: Long, result: Boolean) {
        if (!result) {
            return
        }

        adapter?.notifyDataSetChanged()

    }

    @NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
    internal fun onRemoveFreqUsers(gid: Long, result: Boolean) {
        if (!result) {
            return
        }

        adapter?.notifyDataSetChanged()
    }

    /**
     * Linear search of the member adapter's list by gid; it returns null when there is no list or
     * no match.
     */
    private fun findInfo(gid: Long): UIPeopleInfo? {
        val list = chatMemberAdapter?.list ?: return null

        for (info in list) {
            if (info.gid == gid) {
                return info
            }
        }
        return null
    }

    /**
     * gid arrives as a string. A value that does not parse as a long is logged instead of crashing
     * the handler.
     */
    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private fun onNewUserAvatarDownloaded(gid: String) {
        try {
            if (findInfo(gid.toLong()) != null) {
                adapter?.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            Logger.error(e.toString())
        }

    }


    /**
     * Updates the name and, unless positions are hidden, the job of a displayed member, then
     * refreshes the list.
     */
    @NotificationHandler(name = "NOTIFICATION_USER_DETAIL")
    internal fun onUserDetail(userInfo: UserInfo, originData: JSONArray?) {
        val info = findInfo(userInfo.gid)
        if (info != null) {
            info.name = UIModel.getOrgDisplayName(userInfo.gid)
            if (!hidePosition) {
                info.job = userInfo.getDisplayPosition()
            }

            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Closes this screen when the shown session is exited.
     */
    @NotificationHandler(name = "kExitSession")
    private fun onExitSession(sessionId: String) {
        if (sessionInfo.sessionId != sessionId) {
            return
        }

        finish()
    }

    /**
     * Writes the title and content into item 0 of groups[1], the announcement placeholder or, for
     * channels without one, the description item, and then refreshes the list.
     */
    @NotificationHandler(name = "ANNOUNCEMENT_UPDATE_NOTIFICATION")
    private fun onAnnouncementUpdated(sessionId: String?, title: String?, content: String?) {
        if (sessionId == sessionInfo.sessionId) {
            if (adapter != null) {
                val announcementItem = groups.get(1).getItem(0) as (AnnouncementItem)
                announcementItem.title = title
                announcementItem.content = content
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Closes this screen when this session's background changes.
     */
    @NotificationHandler(name = "kSessionBackgroundChanged")
    private fun setBackground(sessionId: String?) {
        if (sessionId != null) {
            if (sessionId == sessionInfo.sessionId) {
                finish()
            }
        }
    }
}
