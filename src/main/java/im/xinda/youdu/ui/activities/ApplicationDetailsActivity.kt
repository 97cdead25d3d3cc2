/*
 * Shows an application's detail screen for a session whose id arrives in the launching intent: a
 * header with the app icon and name, the feature introduction, mute and sticky switches, and a
 * clear-messages row. handleIntent must succeed first, because it fills sessionId and appInfo,
 * which every later step reads. Switch taps update the row state at once and then call the setting
 * or collection model; clearing messages goes through a list dialog. Results and app changes come
 * back through the two notification handlers, which refresh hints or the list.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.graphics.Rect
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.AppInfo
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.utils.ExpressUtils
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.OnGroupItemClickListener
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.fragment.HeadPreviewFragment
import im.xinda.youdu.ui.fragment.SessionFragment
import im.xinda.youdu.ui.widget.AppHeadImageView
import im.xinda.youdu.ui.widget.SwitchView

/**
 * 应用的详细页
 */
class ApplicationDetailsActivity : BaseActivity() {
    companion object {
        /**
         * Notification name that onAppInfoUpdated listens on; senders post a fresh AppInfo under
         * it.
         */
        const val UPDATE_NOTIFICATION = "UPDATE_NOTIFICATION_APPINFO"
    }
    lateinit var sessionId: String
    lateinit var appInfo: AppInfo
    lateinit var recyclerView: RecyclerView
    /** 头像预览的Fragment */
    var fragment: HeadPreviewFragment? = null
    private lateinit var frameLayout: FrameLayout
    var adapter: ListGroupAdapter? = null
    /**
     * Same object as this, kept as a field so the listener objects and the header helper below can
     * use it as the Android context.
     */
    var context: ApplicationDetailsActivity = this@ApplicationDetailsActivity
    /**
     * Set only at the end of loadDataAndBindListeners; the click listener and
     * initSecondaryIfOvermuch read it, so both depend on that method having run.
     */
    lateinit var groups: List<Group>
    override fun handleIntent(intent: Intent?): Boolean {
        // A missing intent or extra becomes an empty id, which is treated like an unknown session.
        val sessionId = intent?.getStringExtra("sessionId") ?: ""
        this.sessionId = sessionId
        if (sessionId.isEmpty()) return true

        // The app id is taken from the session id; if no AppInfo is found, true is returned just
        // as for an empty id, and appInfo stays unset.
        appInfo = YDApiClient.getModelManager().collectionModel.findAppInfo(SessionInfo.getAppId(sessionId), false)
                ?: return true
        return false
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_application_details
    }

    override fun initSetting(setting: Setting) {
        setting.title = getString(R.string.application_detail)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById<RecyclerView>(R.id.app_detail_recyclerview)
        frameLayout = findViewById<FrameLayout>(R.id.app_detail_fragment_fl)
    }

    override fun loadDataAndBindListeners() {
        val group1 = Group()
                .addItem(ListTextItem.Builder(getString(R.string.feature_intro))
                        .setText(appInfo.introduction)
                        .setClickable(false)
                        .setTextRight(false)
                        .builder())
                .setGroupHelper(object : GroupHelper() {
                    // Inflates a new header view on each read, so a notifyDataSetChanged binds a
                    // header built from the current appInfo.
                    override val headerView: View? get() {
                        val view = LayoutInflater.from(context).inflate(R.layout.icon_text, null)
                        val layout = view as LinearLayout
                        val textView = view.findViewById(R.id.icon_name_textview) as TextView
                        textView.setText(sessionId.let { sessionId -> UIModel.getTitleName(sessionId) })
                        val imageView = view.findViewById(R.id.icon_name_textview_imageview) as AppHeadImageView
                        ImageLoader.getInstance().loadAppSessionIcon(imageView, appInfo.appId)
                        // Tapping the icon opens the full-size preview, animated from the icon's
                        // own bounds.
                        imageView.setOnClickListener { view -> this@ApplicationDetailsActivity.showFragment(view) }
                        return layout
                    }
                })
                .setTopEmptyHeight(0)
        // Second group, matched in the click listener as row 1: position 0 is the mute switch, 1
        // the sticky switch, 2 the clear-messages row; both switches start from the models' stored
        // state.
        val group2 = Group()
                .addButtonItem(getString(R.string.msg_mute), YDApiClient.getModelManager().settingModel.isSlientSession(sessionId))
                .addButtonItem(getString(R.string.sticky_app), YDApiClient.getModelManager().collectionModel.isStickySession(sessionId))
                .addItem(ListTextItem.Builder(getString(R.string.clear_msgs))
                        .setTextIcon(-1)
                        .builder())

        // This local list shadows the groups field and is copied into it at the end of the method.
        var groups = mutableListOf(group1, group2)
        adapter = ListGroupAdapter(context, groups)
        adapter?.setOnGroupItemClick(object : OnGroupItemClickListener {
            override fun onGroupItemClick(view: View, row: Int, position: Int) {
                if (row == 1) {
                    when (position) {
                        0 -> {
                            // The SwitchView has already flipped, so its new state is written into
                            // the item first, before the model answers.
                            var isOpen = (view as SwitchView).isOpened
                            this@ApplicationDetailsActivity.groups[row].getButtonItem(position).on = isOpen
                            YDApiClient.getModelManager().settingModel.setSlientSession(sessionId, isOpen, {
                                // The pair holds an error code and the requested state; code 0
                                // keeps the state. Otherwise the code is shown and the state
                                // inverted, e.g. asking to mute and getting (5, true) shows code 5
                                // and sets the switch back to off.
                                var isOpen = if (it.first == 0) it.second else {
                                    showHint(getString(R.string.fs_error_code, it.first.toString()), false)
                                    !it.second
                                }
                                this@ApplicationDetailsActivity.groups[row].getButtonItem(position).on = isOpen
                                this@ApplicationDetailsActivity.adapter?.notifyDataSetChanged()
                                // Keeps the action bar title in line with the final mute state.
                                setTilte(isOpen)
                            })
                        }
                        1 -> {
                            var isOpen = (view as SwitchView).isOpened
                            this@ApplicationDetailsActivity.groups[row].getButtonItem(position).on = isOpen
                            // No callback is passed, so the local switch state is kept as set,
                            // whatever the model does.
                            YDApiClient.getModelManager().collectionModel.updateStickySession(sessionId, isOpen, SessionFragment.maxTimeForSticky)
                        }
                        2 -> {
                            var list = mutableListOf<String>()
                            list.add(getString(R.string.clear_all_msgs_in_session_locally))
                            var dialog = ListDialog(context, list)
                            dialog.setOnItemClickListener { s ->
                                if (s == "/out_side") {
                                    return@setOnItemClickListener
                                }
                                dialog.dismiss()
                                if (getString(R.string.clear_all_msgs_in_session_locally) == s) {
                                    // Success or failure is reported later through
                                    // onDeleteMessageInfo, not here.
                                    YDApiClient.getModelManager().getMsgModel().clearMessageInfo(sessionId)
                                }
                            };
                            dialog.show();
                        }
                    }
                }

            }
        })
        val layoutManager = LinearLayoutManager(context)
        recyclerView.setLayoutManager(layoutManager)
        val decoration = ListGroupDecoration()
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(decoration)
        recyclerView.setAdapter(adapter)
        this.groups = groups
    }

    override fun initSecondaryIfOvermuch() {
        // Runs after the list is built, so the mute row already holds its stored state when the
        // title is set.
        setTilte(groups[1].getButtonItem(0).on)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While the preview is showing, Back closes it and is consumed instead of leaving the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && fragment?.getIsShow() == true) {
            fragment?.close(false)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * 展示头像预览
     */
    fun showFragment(v: View) {
        if (fragment == null) {
            // Looks up an existing preview by tag first, so a fragment the fragment manager
            // already holds is reused rather than added a second time.
            fragment = supportFragmentManager.findFragmentByTag("ApplicationDetailActivity-HeadPreviewFragment") as HeadPreviewFragment?
        }
        if (fragment == null) {
            fragment = HeadPreviewFragment()
            val beginTransaction = (context as FragmentActivity).supportFragmentManager.beginTransaction()
            beginTransaction.add(R.id.app_detail_fragment_fl, fragment!!, "ApplicationDetailActivity-HeadPreviewFragment").commitAllowingStateLoss()
        }
        if (fragment == null) return
        fragment!!.setAppId(appInfo.appId)

        var location = IntArray(2)
        v.getLocationOnScreen(location)
        var startLeft = location[0]
        // The status bar height is subtracted so the start rect matches the frame's coordinates.
        // Example: icon at screen (40, 300), 96 px square, status bar 72 px, gives Rect(40, 228,
        // 136, 324).
        var startTop = location[1] - Utils.getStatusBarHeight(context)
        var startRight = startLeft + v.width
        var startBottom = startTop + v.height
        var startRect = Rect(startLeft, startTop, startRight, startBottom)

        var endLeft = 0;
        var endTop = 0;
        var endRight = frameLayout.width;
        var endBotton = frameLayout.height;
        // The end rect spans the whole preview frame from its top-left corner, so the image grows
        // from the icon to fill it.
        var endRect = Rect(endLeft, endTop, endRight, endBotton);

        fragment!!.show(startRect, endRect)
    }

    /**
     * 根据免打扰状态设置标题
     */
    private fun setTilte(isOpen: Boolean) {
        var title = getString(R.string.application_detail)
        var charSequence: CharSequence = title
        if (isOpen) {
            // When mute is on, the title is passed through ExpressUtils.getBotherString; when off,
            // the plain title is used.
            charSequence = ExpressUtils.getBotherString(title)
        }
        supportActionBar?.setTitle(charSequence)
    }

    /**
     * 消息记录清空通知
     */
    @NotificationHandler(name = "DELETE_MESSAGE")
    private fun onDeleteMessageInfo(isSuccess: Boolean, sessionId: String) {
        // Notifications for other sessions are ignored; the hint text depends on whether anything
        // was removed.
        if (this.sessionId == sessionId) {
            showHint(getString(if (isSuccess) R.string.msgs_in_this_session_has_been_moved_locally else R.string.no_msgs_to_remove_in_this_sesison), true)
        }
    }

    /**
     * 应用信息有更新
     */
    @NotificationHandler(name = UPDATE_NOTIFICATION)
    private fun onAppInfoUpdated(appInfo: AppInfo) {
        // Updates for other apps are dropped; for this app the new object replaces appInfo and the
        // list is redrawn, rebuilding the header icon from it.
        if (appInfo.appId != this.appInfo.getAppId()) return
        this.appInfo = appInfo
        this.adapter?.notifyDataSetChanged()
    }
}
