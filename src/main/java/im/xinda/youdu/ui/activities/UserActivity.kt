/*
 * Shows one user's profile screen and starts chat, file transfer or voice/video calls with that
 * user. handleIntent reads the target gid first. loadDataAndBindListeners then builds the list
 * groups with empty contact, custom-attribute rows and an optional leading group, and records
 * where each fixed row sits. initSecondaryIfOvermuch asks the org model for the user's details.
 * The NOTIFICATION_USER_DETAIL handler later fills those rows and appends department rows. Taps on
 * rows open copy/call/email actions or department previews. The bottom message and video areas
 * disable themselves until the session result comes back through onCreateSingleSessionSuccess.
 * Several notification handlers keep the switches, avatar and online state in step with the
 * models.
 */
package im.xinda.youdu.ui.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.alibaba.fastjson.JSONArray

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo
import im.xinda.youdu.sdk.datastructure.tables.UserInfo
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.CustomAttrsInfo
import im.xinda.youdu.sdk.lib.notification.NotificationCenter
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.model.LoginModel
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.model.YDLoginModel
import im.xinda.youdu.sdk.utils.getString
import im.xinda.youdu.sdk.utils.SpannableStringParser
import im.xinda.youdu.sdk.utils.UiUtils
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.OnGroupItemClickListener
import im.xinda.youdu.ui.adapter.items.ListLoginItem
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.adapter.items.UserDepartmentItem
import im.xinda.youdu.ui.adapter.viewholders.ProfileViewHolder
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.fragment.HeadPreviewFragment
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.presenter.PermissionPresenter
import im.xinda.youdu.ui.widget.SwitchView
import im.xinda.youdu.ui.widget.YDRecyclerView

class UserActivity : BaseActivity(), View.OnClickListener {

    var deptId: Long = 0
    /**
     * Profile owner's id. Every notification handler compares against it so that events for other
     * users are ignored; 0 when the intent carries no "gid".
     */
    var gid: Long = 0 // 用户id
    /**
     * True when the profile is the logged-in user's own. It hides the video entry and the leading
     * group, turns the bottom label into file transfer, and suppresses the options menu.
     */
    private var mine: Boolean = false // 是否是自己的提示语
    /**
     * The last group is always the field group (contact rows, custom rows, then department rows).
     * When size is 2, index 0 is the leading group that carries the header and the switch items;
     * when size is 1, the header sits on the field group. Handlers check size < 2 for that reason.
     */
    lateinit var groups: MutableList<Group>
    private var customAttrsInfos: List<CustomAttrsInfo>? = null
    /**
     * Number of fixed contact rows (0 to 3) placed before the custom rows. A custom row at
     * position p maps to customAttrsInfos[p - fixHeadItemCount].
     */
    private var fixHeadItemCount: Int = 0 //记录基本字段的Item的数量,定制化字段集合
    /**
     * Positions of the mobile, landline and email rows in the field group, or -1 when hidden.
     * Example: mobile hidden, the other two shown gives mobileIndex -1, phoneIndex 0, emailIndex 1
     * and fixHeadItemCount 2.
     */
    private var mobileIndex: Int = 0
    private var phoneIndex: Int = 0
    private var emailIndex: Int = 0
    /**
     * 是不是通过部门通讯录查看的
     */
    var fromPreview: Boolean = false
    lateinit var recyclerView: YDRecyclerView
    lateinit var headViewHolder: ProfileViewHolder

    private lateinit var messageRl: RelativeLayout
    private var videoRl: RelativeLayout? = null
    private lateinit var frameLayout: FrameLayout
    /**
     * Avatar preview fragment. It is created lazily in showFragment, or found again by tag after
     * recreation.
     */
    var fragment: HeadPreviewFragment? = null
    var isVideo: Boolean = false
    var context: UserActivity = this
    private lateinit var videoProgressBar: ProgressBar
    private lateinit var chatProgressBar: ProgressBar
    /**
     * Set true when a call type is picked and false when the message area is tapped. It decides
     * which progress bar is hidden and whether a created session opens a chat or a meeting.
     */
    private var clickVideo: Boolean = false
    var adapter: ListGroupAdapter? = null
    private lateinit var bottomLl: LinearLayout
    private lateinit var messageTV: TextView


    /**
     * Reads the three extras with defaults 0, 0 and false.
     */
    override fun handleIntent(intent: Intent): Boolean {
        gid = intent.getLongExtra("gid", 0)
        deptId = intent.getLongExtra("deptId", 0)
        fromPreview = intent.getBooleanExtra("fromPreview", false)
        return false
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_user
    }

    override fun initSetting(setting: BaseActivity.Setting) {
        setting.title = getString(R.string.profile)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK

    }


    override fun findViewsId() {
        recyclerView = findViewById<View>(R.id.user_recyclerview) as YDRecyclerView
        // Must follow the recyclerView assignment because updateWaterMark writes the watermark
        // onto it.
        updateWaterMark()
        frameLayout = findViewById<View>(R.id.user_fragment_fl) as FrameLayout
        videoRl = findViewById(R.id.video_rl)
        messageRl = findViewById(R.id.message_rl)
        videoProgressBar = findViewById<View>(R.id.video_progressBar) as ProgressBar
        chatProgressBar = findViewById<View>(R.id.user_progressBar) as ProgressBar
        bottomLl = findViewById<View>(R.id.bottom_ll) as LinearLayout
        messageTV = findViewById<View>(R.id.message_ll_textview) as TextView
    }

    override fun loadDataAndBindListeners() {
        val yduser = UserActivity@ this.gid == YDLoginModel.getGid()
        mine = yduser
        val logoBlue = this.colorOf(R.color.logo_blue)
        headViewHolder = ProfileViewHolder.create(0, context)
        headViewHolder.onclickListener = View.OnClickListener { view -> showFragment(view) }
        val commonGroup = Group()
        // Each fixed row records the group size before it is added, so its index equals its
        // position; a hidden row stores -1 and is never looked up.
        if (isHideMobilePhoneItem()) {
            mobileIndex = -1
        } else {
            mobileIndex = commonGroup.size()
            commonGroup.addItem(ListTextItem.Builder(getString(R.string.mobile_phone)).setTextRight(false).setTextColor(logoBlue)
                    .setTextIcon(R.drawable.a12300_044).setDisableIcon(R.drawable.a12000_074_002).setTextHint(getString(R.string.not_filled))
                    .setShowBackground(false).builder())
        }
        if (isHidePhoneItem()) {
            phoneIndex = -1
        } else {
            phoneIndex = commonGroup.size()
            commonGroup.addItem(ListTextItem.Builder(getString(R.string.landline)).setTextRight(false).setTextColor(logoBlue)
                    .setTextIcon(R.drawable.a12300_045).setDisableIcon(R.drawable.a12000_075_002).setTextHint(getString(R.string.not_filled))
                    .setShowBackground(false).builder())
        }
        if (isHideEmailItem()) {
            emailIndex = -1
        } else {
            emailIndex = commonGroup.size()
            commonGroup.addItem(ListTextItem.Builder(getString(R.string.email)).setTextRight(false).setTextColor(logoBlue)
                    .setTextHint(getString(R.string.not_filled)).setTextIcon(R.drawable.a12000_076_001)
                    .setDisableIcon(R.drawable.a12000_076_002).setShowBackground(false).builder())
        }
        // Taken after the three optional rows and before the custom rows, so it marks where custom
        // rows begin.
        fixHeadItemCount = commonGroup.size()
        customAttrsInfos = YDApiClient.modelManager.settingModel.customAttrs
        if (customAttrsInfos != null) {
            val size = customAttrsInfos!!.size
            // One placeholder row per configured custom attribute, in config order; a null name
            // becomes an empty label. Their text is filled later by updateCustomField.
            for (i in 0 until size) {
                commonGroup.addItem(
                        ListTextItem.Builder(
                                (if (customAttrsInfos!![i].name == null) "" else customAttrsInfos!![i].name)!!)
                                .setTextRight(false).setTextColor(Color.BLACK)
                                .setTextIcon(-1).setTextHint(getString(R.string.not_filled))
                                .setShowBackground(false).builder())
            }
        }

        // Starts as [leading group, field group]. For one's own profile or a user from another
        // enterprise, the leading group is dropped, so the list has one group and addHead puts the
        // header on the field group.
        this.groups = ArrayList()
        this.groups.add(Group())
        this.groups.add(commonGroup)
        if (this.mine || UserInfo.isOtherEnt(gid)) {
            videoRl!!.visibility = View.GONE
            this.groups.removeAt(0)
        }
        // Even when the leading group remains, the video entry is hidden if audio/video is turned
        // off in settings.
        if (!YDApiClient.modelManager.settingModel.showAudioVideo()) {
            videoRl!!.visibility = View.GONE
        }
        this.addHead()
        messageTV.text = getString(if (mine) R.string.file_transfer else R.string.send_message)
        adapter = ListGroupAdapter(this, this.groups)
        adapter!!.backgroundColor = this.colorOf(R.color.app_background)
        if (adapter != null) {
            adapter!!.setOnGroupItemClick(object : OnGroupItemClickListener {
                override
                fun onGroupItemClick(v: View, group: Int, item: Int) {
                    // Only taps in the last group are contact fields or departments; group 0 is
                    // handled in the else branch only when it is a distinct leading group.
                    if (group == groups!!.size - 1) {
                        // 如果是部门可以跳转到部门的预览界面，不然的话就判断是哪一项
                        if (item < 0 || item > groups!![groups!!.size - 1].size() - 1 || groups!![group].getItem(item) is UserDepartmentItem) {
                            // For a department row: in preview mode, entId and deptId are returned
                            // to the caller and this screen finishes; otherwise the department
                            // preview is opened.
                            val departmentItem = groups!![group].getItem(item) as UserDepartmentItem
                            if (fromPreview) {
                                val intent = Intent()
                                intent.putExtra("entId", departmentItem.entId)
                                intent.putExtra("deptId", departmentItem.deptId)
                                setResult(RESULT_OK, intent)
                                finish()
                            } else
                                ActivityDispatcher.gotoDeptPreview(context, departmentItem.entId, departmentItem.deptId)
                        } else {
                            // Builds the action labels for the tapped row. It returns without any
                            // dialog when the value looks masked or invalid, and shows nothing
                            // when the list stays empty.
                            val list = ArrayList<String>()
                            val text = groups!![group].getTextItem(item).text.toString()
                            if (item == mobileIndex) {
                                // Drops everything up to the first ')' so a prefixed number like
                                // "(1)5551234" becomes "5551234". With no ')', indexOf gives -1
                                // and the whole text is kept.
                                val phone = try {
                                    text.substring(text.indexOf(")") + 1, text.length)
                                } catch (ex: Exception) {
                                    text
                                }
                                // Non-digit content stops here, so a masked mobile gets no
                                // actions; the send option is added only when the number passes a
                                // mobile check.
                                if (!Utils.isAllDigital(phone))
                                    return
                                if (text.isNotEmpty()) {
                                    list.add(TAG_CALL)
                                    if (SpannableStringParser.checkMobile(phone) || SpannableStringParser.checkInternationalMobile(phone))
                                        list.add(TAG_SEND)
                                    list.add(TAG_COPY)
                                    list.add(TAG_SAVE)
                                }
                            } else if (item == phoneIndex) {
                                // An all-star landline is treated as masked; the text is checked
                                // once more against the mobile pattern to offer sending.
                                if (Utils.isAllStar(text))
                                    return
                                if (text.isNotEmpty()) {
                                    list.add(TAG_CALL)
                                    if (SpannableStringParser.checkMobile(text))
                                        list.add(TAG_SEND)
                                    list.add(TAG_COPY)
                                    list.add(TAG_SAVE)
                                }
                            } else if (item == emailIndex) {
                                // A value without '@' is not treated as an address, so no copy or
                                // email option appears.
                                if (!text.contains("@"))
                                    return
                                if (text.isNotEmpty()) {
                                    list.add(TAG_COPY)
                                    list.add(TAG_EMAIL)
                                }
                            } else if (text.isNotEmpty()) {
                                list.add(TAG_COPY)
                            }
                            // The first argument tells showAction whether more than one option
                            // exists; the enterprise name and the user's org display name are
                            // passed along with the tapped text.
                            if (list.size > 0) {
                                val orgName = YDApiClient.modelManager.orgModel.enterpriseName
                                val showName = UIModel.getOrgDisplayName(gid)
                                UiUtils.showAction(context, list.size > 1, text,
                                        list, showName, orgName!!)
                            }
                        }
                    } else if (group == 0) {
                        // Item 0 is the frequent-contact switch and item 1 the online-notice
                        // switch. The item state follows the SwitchView at once before the model
                        // call; the result handlers below deal with failures.
                        if (item == 0) {
                            val open = (v as SwitchView).isOpened
                            groups!![group].getButtonItem(item).on = open
                            if (open) {
                                // 加入常用联系人
                                YDApiClient.modelManager.collectionModel.addFreqUser(gid)
                            } else {
                                // 从个人资料页点击取消常用联系人是直接取消，不弹框提示确认
                                YDApiClient.modelManager.collectionModel.removeUsers(gid)
                            }
                        } else if (item == 1) {
                            val open = (v as SwitchView).isOpened
                            groups!![group].getButtonItem(item).on = open
                            if (open)
                            // 设置为在线通知
                                YDApiClient.modelManager.monitorModel.addMemberForOnline(gid)
                            else
                            // 取消设置为在线通知
                                YDApiClient.modelManager.monitorModel.removeMemberForOnline(gid)
                        }
                    }
                }
            })
        }
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(ListGroupDecoration())
        recyclerView.setAdapter(adapter)
        // The message and video areas share onClick; showProgressBar turns their clickability off
        // while a session request runs.
        messageRl.isClickable = true
        messageRl.setOnClickListener(this)
        videoRl!!.isClickable = true
        videoRl!!.setOnClickListener(this)
    }

    /**
     * Shows or hides the video entry again when the audio/video setting changes; it does nothing
     * when the view is absent.
     */
    @NotificationHandler(name = "NOTIFICATION_VOIP_SHOW_PREFERENCE")
    fun onVoipShowConfigChanged() {
        videoRl?.let { it.visibility = if (YDApiClient.modelManager.settingModel.showAudioVideo()) View.VISIBLE else View.GONE }
    }

    /**
     * Redraws the list so online state changes show; a same-named overload with parameters handles
     * the failure case.
     */
    @NotificationHandler(name = "kUserOnlineListChanged")
    fun onUserOnlineListChanged() {
        this.adapter?.notifyDataSetChanged()
    }

    /**
     * Requests the user's details, answered through onUserDetail, and the avatar, announced by
     * onNewUserAvatarDownloaded. It also stores the shown gid in the companion's lastGid.
     */
    override fun initSecondaryIfOvermuch() {
        YDApiClient.modelManager.orgModel.getUserDetail(gid)
        YDApiClient.modelManager.avatarModel.checkHeadAndDownload(gid.toString() + "", false, true)
        lastGid = gid
    }

    /**
     * 更新部门和岗位
     */
    private fun updateDepartments() {
        // Old department rows are removed only when the new list is non-empty, walking from the
        // end so removals never shift rows not yet visited. When the model returns nothing, no
        // rows are removed or added. New rows are appended in model order and the first is flagged
        // by i == 0; the job is blanked when positions are hidden.
        val departmentGroup = groups[groups!!.size - 1]
        val departments = YDApiClient.modelManager.orgModel.fetchFullDepartmentNameAndJob(gid)
        if (departments.size > 0) {
            for (i in departmentGroup.size() - 1 downTo 0) {
                if (i < departmentGroup.size()) {
                    if (departmentGroup.getItem(i) is UserDepartmentItem) {
                        departmentGroup.remove(i)
                    }
                }
            }
        }
        val needHidePosition = isHidePositionItem()
        var i = 0
        val size = departments.size
        while (i < size) {
            val departmentFullNameAndJob = departments[i]
            departmentGroup.addItem(UserDepartmentItem.create(
                    departmentFullNameAndJob.entId,
                    departmentFullNameAndJob.deptId,
                    departmentFullNameAndJob.departmentFullName,
                    if (needHidePosition) "" else departmentFullNameAndJob.job,
                    departmentFullNameAndJob.isValid,
                    i == 0))
            i++
        }
    }

    /**
     * 填充定制化字段
     */
    private fun updateCustomField(customFieldsArray: JSONArray?) {
        // Walks rows from fixHeadItemCount up to the first department row and matches each row's
        // configured key against the JSON "key" fields. A match sets the row's tag to "name" and
        // its text to "value"; a row with no match is cleared. Example: fixHeadItemCount 3, row 4
        // uses customAttrsInfos[1].key.
        if (customFieldsArray == null)
            return
        val departmentGroup = groups[groups.size - 1]
        var index = fixHeadItemCount
        val size = departmentGroup.size()
        while (index < size) {
            if (departmentGroup.getItem(index) is UserDepartmentItem)
                break
            // 比对Key
            val key = getCustomKey(index - fixHeadItemCount)
            var bingo = false
            for (i in 0 until customFieldsArray.size) {
                val field = customFieldsArray.getJSONObject(i)
                if (key == field.getString("key")) {
                    bingo = true
                    (departmentGroup.getItem(index) as ListTextItem).tag = field.getString("name")
                    (departmentGroup.getItem(index) as ListTextItem).text = field.getString("value")
                    break
                }
            }
            if (!bingo)
                (departmentGroup.getItem(index) as ListTextItem).text = ""
            index++
        }
    }

    /**
     * Installs the header on whatever group is first, so it is called again after the leading
     * group is removed. The header view rebuilds a ListLoginItem for gid each time it is
     * requested.
     */
    private fun addHead() {
        groups!![0].setGroupHelper(object : GroupHelper() {
            override
            val headerView: View
                get() {
                    val item = ListLoginItem(gid, false, false)
                    item.showBackground = false
                    headViewHolder!!.update(item)
                    return headViewHolder!!.view
                }
        }).setTopEmptyHeight(0)
    }

    /**
     * Video opens the call type dialog. Message starts a single session for another user, or
     * recovers the file-transfer app session for one's own profile. That recovery reports straight
     * into onCreateSingleSessionSuccess with error code -1; the other path passes no callback
     * here.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.video_rl) {
            gotoDoubleMeeting()
        } else if (id == R.id.message_rl) {
            showProgressBar(false)
            clickVideo = false
            if (gid != YDLoginModel.getGid())
                YDApiClient.modelManager.sessionModel.createSingleSession(gid)
            else
                YDApiClient.modelManager.sessionModel.recoverAppSession(SessionInfo.FILE_APP_ID) {
                    sessionInfo ->
                    onCreateSingleSessionSuccess(sessionInfo != null, sessionInfo, -1)
                }
        }
    }

    /**
     * 展示放大的头像
     */
    private fun showFragment(v: View) {
        // Looks for an existing fragment by tag before creating and adding a new one to
        // user_fragment_fl.
        if (fragment == null) {
            fragment = supportFragmentManager.findFragmentByTag("UserActivity-HeadPreviewFragment") as HeadPreviewFragment?
            if (fragment == null) {
                fragment = HeadPreviewFragment()
                (context as FragmentActivity).supportFragmentManager
                        .beginTransaction()
                        .add(R.id.user_fragment_fl, fragment!!, "UserActivity-HeadPreviewFragment")
                        .commitAllowingStateLoss()
            }
        }
        // Stops only when no fragment could be obtained.
        fragment?.isShow ?: return
        if (fragment != null)
            fragment!!.setGid(gid)
        val location = IntArray(2)
        v.getLocationOnScreen(location)
        // The tapped view's screen rectangle, shifted up by the status bar height. Example: view
        // at (20, 300), 100 by 100 px, status bar 60 gives Rect(20, 240, 120, 340). It is passed
        // as the start frame, with the full frame layout as the target.
        val frame = Rect(location[0], location[1] - Utils.getStatusBarHeight(context), location[0] + v.width, location[1] + v.height - Utils.getStatusBarHeight(context))
        val defaultFrame = Rect(0, 0, frameLayout.width, frameLayout.height)
        fragment?.show(frame, defaultFrame)
    }

    /**
     * 头像更新通知
     */
    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private fun onNewUserAvatarDownloaded(gid: String) {
        // The notification passes the gid as a string, so the own gid is converted for the
        // comparison.
        if (gid == this.gid.toString() + "") {
            this.adapter?.notifyDataSetChanged()
        }
    }

    @NotificationHandler(name = "FREQ_DATA_READY")
    fun stateCallback() {
        // Needs a distinct leading group that has items, since item 0 there is the
        // frequent-contact switch.
        if (groups.size < 2 || groups[0].size() == 0)
            return
        groups!![0].getButtonItem(0).on = UIModel.isFreqUser(gid)
        this.adapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the state subscription made in onUserDetail under the same activity tag.
        YDApiClient.modelManager.stateModel.unsignUserListStateForActivity(tag)
    }

    /**
     * 获取单聊session结果
     */
    @NotificationHandler(name = "CREATE_SINGLE_SESSION_SUCCESS")
    private fun onCreateSingleSessionSuccess(success: Boolean, sessionInfo: SessionInfo?, errorCode: Int) {
        // Re-enables both entries and hides the bar chosen by clickVideo, whatever the outcome.
        hideProgressBar(clickVideo)
        if (success && sessionInfo != null) {
            // When the screen was not opened from a department preview but one exists, it only
            // sets RESULT_OK and stays open.
            if (!fromPreview && DeptPreviewActivity.EXIST) {
                setResult(RESULT_OK)
                return
            }
            // Closes open chat, chat detail, department, department preview and user screens by
            // tag before opening the chat or meeting.
            NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", UIModel.getTagByActivityClass(ChatActivity::class.java))
            NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", UIModel.getTagByActivityClass(ChatDetailActivity::class.java))
            NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", UIModel.getTagByActivityClass(DeptActivity::class.java))
            NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", UIModel.getTagByActivityClass(DeptPreviewActivity::class.java))
            NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", UIModel.getTagByActivityClass(UserActivity::class.java))
            if (!clickVideo)
                ActivityDispatcher.gotoSession(context, sessionInfo.sessionId)
            else {
                // Meeting mode means a call record exists for the pair's session, it cannot be
                // left, and the current user has joined. In that case -1 is passed instead of the
                // own gid.
                val voipInfo = YDApiClient.modelManager.agoraModel.getVoipInfo(SessionInfo.createSessionId(gid, YDLoginModel.getGid()))
                // 会议模式加接听模式
                val meetingMode = voipInfo != null && !voipInfo.canLeave() && voipInfo.isJoin(LoginModel.getGid())
                    ActivityDispatcher.gotoDoubleMeeting(context,
                            sessionInfo.sessionId, if (meetingMode) -1L else LoginModel.getGid(), isVideo)
            }
            setResult(RESULT_OK)
            // Turns off the window animation so finishing does not animate over the newly opened
            // screen.
            window.setWindowAnimations(R.anim.none_animation)
            finish()
        } else
            showHint(getString(R.string.failed_to_start_up_conversation) + "," + getString(R.string.fs_error_code, Integer.toString(errorCode)), false)

    }

    /**
     * Disables both entries until hideProgressBar runs, so a second tap cannot start another
     * request.
     */
    fun showProgressBar(isVideoShow: Boolean) {
        if (isVideoShow)
            videoProgressBar.visibility = View.VISIBLE
        else
            chatProgressBar.visibility = View.VISIBLE
        messageRl.isClickable = false
        videoRl!!.isClickable = false
    }

    private fun hideProgressBar(isVideoShow: Boolean) {
        if (isVideoShow)
            videoProgressBar.visibility = View.INVISIBLE
        else
            chatProgressBar.visibility = View.INVISIBLE
        messageRl.isClickable = true
        videoRl!!.isClickable = true
    }

    @NotificationHandler(name = "NOTIFICATION_USER_DETAIL")
    internal fun onUserDetail(userInfo: UserInfo, customFieldsArray: JSONArray?) {
        // Details for other users are ignored. For a deleted user the bottom bar is hidden, the
        // leading group is removed and the header is moved onto the field group.
        if (userInfo.gid != gid)
            return
        // 已经删除
        if (userInfo.isDeleted) {
            bottomLl.visibility = View.GONE
            if (groups.size >= 2) {
                groups.removeAt(0)
                addHead()
            }
        }
        // Fixed rows are filled only when present; null values become empty strings.
        val basicGroup = groups!![groups!!.size - 1]
        if (mobileIndex != -1)
            basicGroup.getTextItem(mobileIndex).text = if (userInfo.mobile == null) "" else userInfo.mobile
        if (phoneIndex != -1)
            basicGroup.getTextItem(phoneIndex).text = if (userInfo.phone == null) "" else userInfo.phone
        if (emailIndex != -1)
            basicGroup.getTextItem(emailIndex).text = if (userInfo.email == null) "" else userInfo.email
        // Department rows are rebuilt before custom fields are filled; updateCustomField stops at
        // the first department row and so works with either row count.
        this.updateDepartments()
        this.updateCustomField(customFieldsArray)
        this.adapter?.notifyDataSetChanged()
        // 如果是合作伙伴，那么需要获取组织信息，之后更新UI
        if (userInfo.isOtherEnt)
            YDApiClient.modelManager.orgModel.getRcaInfo(userInfo.entId, true) { enterpriseRCATrustedNetInfo -> adapter?.notifyDataSetChanged() }
        // Subscribes to this one user's state under the activity tag; every state callback redraws
        // the list, and onDestroy removes the subscription.
        val gids = ArrayList<Long>()
        gids.add(gid)
        YDApiClient.modelManager.stateModel.signUserListStateForActivity(tag, gids) { result -> adapter?.notifyDataSetChanged() }
    }

    /**
     * 判断当前是否可以进行语音视频通话
     */
    private fun gotoDoubleMeeting() {
        // Shows the call type dialog only after canGotoVideoConference allows it. The picked label
        // is compared with the two list entries to choose which permissions to check: video with
        // code 7, voice with code 5.
        UiUtils.canGotoVideoConference(this@UserActivity) { canGoto ->
            if (!canGoto) return@canGotoVideoConference
            val list = ArrayList<String>().apply {
                add(getString(R.string.voice_call))
                add(getString(R.string.video_call))
            }
            val list_dialog = ListDialog(context, list)
            list_dialog.setOnItemClickListener { tag: String ->
                // 点击外部表示取消
                if (tag == "/out_side")
                    return@setOnItemClickListener
                list_dialog.dismiss()
                clickVideo = true
                val listener = UserActivityGotoDoubleMeetingListenerClosure1x1x1(this@UserActivity)
                if (list[1] == tag) {//视频通话
                    PermissionPresenter.checkPermission(listener,
                            PermissionPresenter.permissionsVideo, 7)

                } else if (list[0] == tag) {//语音通话
                    PermissionPresenter.checkPermission(listener,
                            PermissionPresenter.permissionsAudio, 5)
                }
            }
            list_dialog.show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // 常用联系人、在线通知在设置页
        if (!mine && !UserInfo.isOtherEnt(gid))
            menuInflater.inflate(R.menu.menu_more, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.system_more) {
            startActivity(Intent(this, UserSettingActivity::class.java).putExtra("gid", gid))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While the avatar preview is visible, Back closes it instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && fragment != null && fragment!!.isShow) {
            fragment?.close(false)
            return true
        } else
            return super.onKeyDown(keyCode, event)
    }

    @NotificationHandler(name = "ADD_FREQ_USER_RESULT")
    fun addFreqUserCallback(gid: Long, result: Boolean) {
        // Reacts only for this user and only when the leading group exists. On failure it shows a
        // network hint, then posts the result closure 100 ms later on the main executor.
        if (this.gid != gid)
            return
        if (groups.size < 2)
            return
        if (!result)
           showHint(getString(R.string.fs_please_check_network,
                    getString(R.string.failed_to_add_common_contact)), false)
        TaskManager.getMainExecutor().postDelayed(UserActivityAddFreqUserCallbackClosure(result, this@UserActivity), 100)
    }

    @NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
    fun removeFreqUserCallback(gid: Long, result: Boolean) {
        // Same filtering and delay as addFreqUserCallback, for the remove result.
        if (this.gid != gid)
            return
        if (groups.size < 2)
            return
        if (!result)
            showHint(getString(R.string.fs_please_check_network,
                    getString(R.string.failed_to_del_common_contact)), false)
        TaskManager.getMainExecutor().postDelayed(UserActivityRemoveFreqUserCallbackClosure(result, this@UserActivity), 100)
    }

    @NotificationHandler(name = "kUserOnlineListChanged")
    private fun onUserOnlineListChanged(gid: Long, result: Boolean) {
        // Only failures for this user matter, and the online-notice switch at index 1 must exist.
        // The switch is reset from the model, and the hint names cancel when the model still lists
        // the user, add otherwise.
        if (this.gid != gid)
            return
        if (result)
            return
        if (groups.size < 2 || groups[0].size() < 2)
            return

        val isOnlineNoticeUser = YDApiClient.modelManager.monitorModel.isOnlineNoticeUser(gid)
        groups!![0].getButtonItem(1).on = isOnlineNoticeUser
        this.adapter?.notifyDataSetChanged()
        showHint(getString(R.string.fs_please_check_network,
                getString(if (isOnlineNoticeUser) R.string.failed_to_cancel_online_notice else R.string.failed_to_add_online_notice)), false)
    }

    /**
     * Empty string when there is no attribute config or the key is null.
     */
    private fun getCustomKey(index: Int) =customAttrsInfos?.get(index)?.key?:""

    /**
     * Without a modify config, the row is shown.
     */
    private fun isHideMobilePhoneItem() : Boolean {
        val commonConfig = YDApiClient.modelManager.settingModel.mobileModifyConfig ?: return false
        return commonConfig.isHide
    }

    private fun isHidePhoneItem() : Boolean {
        val commonConfig = YDApiClient.modelManager.settingModel.phoneModifyConfig ?: return false
        return commonConfig.isHide
    }

    private fun isHideEmailItem() : Boolean {
        val commonConfig = YDApiClient.modelManager.settingModel.emailModifyConfig ?: return false
        return commonConfig.isHide
    }

    private fun isHidePositionItem() = YDApiClient.modelManager.settingModel.isHidePosition

    /**
     * Also a notification handler, so a change to the watermark setting redraws the list's white
     * watermark or removes it.
     */
    @NotificationHandler(name = "NOTIFICATION_WATER_MARK_PREFERENCE")
    private fun updateWaterMark() {
        recyclerView.setWaterMarkText(if (YDApiClient.modelManager.settingModel.isOpenWaterMark)
            UiUtils.waterMarkText
        else
            null, Color.WHITE)
    }

    companion object {
        /**
         * These initializers run before the init block below because of textual order, so the
         * values set by initStaticString are kept.
         */
        private var TAG_CREATE = ""
        private var TAG_EXIST = ""
        lateinit var TAG_SEND: String
        lateinit var TAG_CALL: String
        lateinit var TAG_SAVE: String
        var lastGid : Long = 0
                private set
        /**
         * Loads every action label from resources. The click handler uses them to build the list
         * passed to showAction.
         */
        fun initStaticString() {
            TAG_EMAIL = getString(R.string.send_email)
            TAG_COPY = getString(R.string.ydcopy)
            TAG_SEND = getString(R.string.send_msgs)
            TAG_CALL = getString(R.string.call)
            TAG_SAVE = getString(R.string.save_contact)
            TAG_CREATE = getString(R.string.create_new_contact)
            TAG_EXIST = getString(R.string.add_to_contact)
        }
        lateinit var TAG_EMAIL: String
        lateinit var TAG_COPY: String

        init {
            // Runs once when the companion is initialized, so the labels are read a single time.
            initStaticString()
        }
    }
}
