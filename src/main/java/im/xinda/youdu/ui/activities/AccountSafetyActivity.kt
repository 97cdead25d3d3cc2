/*
 * Shows an account-safety list in two groups: the first shows the logged-in user's display name
 * and mobile number from the org model, and the second holds rows for the device list and the
 * password or offline setting. Handlers annotated with @NotificationHandler keep these rows
 * current. A bind-state change toggles whether the mobile row is clickable, user-detail results
 * refresh the mobile text, and a new offline password updates that row's hint. Tapping the first
 * group while mobile binding is enabled fetches a web URL and posts MobileBindUrlTask to the main
 * executor.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import im.xinda.youdu.sdk.datastructure.tables.UserInfo
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.CommonConfig
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.notification.NotificationCenter
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.model.YDLoginModel
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.OnGroupItemClickListener
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.presenter.ActivityDispatcher

class AccountSafetyActivity : BaseActivity() {
    lateinit var recyclerView: RecyclerView
    /**
     * Rows are addressed by fixed position: group 0 has name (0) and mobile (1), group 1 has
     * device list (0) and password setting (1). Handlers read it before any null check, so they
     * need loadDataAndBindListeners to have built it, or lateinit access throws.
     */
    lateinit var groups: kotlin.collections.List<Group>
    lateinit var profile: UserInfo
    var adapter: ListGroupAdapter? = null
    /**
     * The activity itself, passed as the Context for navigation and read by MobileBindUrlTask to
     * open the web page.
     */
    var context: AccountSafetyActivity = this
    var commonConfig: CommonConfig? = null

    override fun getContentViewId() = R.layout.activity_setting

    override fun initSetting(setting: Setting) {
        setting.title = this.getString(R.string.account_safety)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview) as RecyclerView
    }

    override fun loadDataAndBindListeners() {
        NotificationCenter.scanHandlers(this, AccountSafetyActivity::class.java)

        var userInfo: UserInfo = YDApiClient.getModelManager().orgModel.findUserInfo(YDLoginModel.getGid())
        Logger.info("mobile：" + userInfo.mobile)
        groups = arrayListOf(
                Group()
                        .addItem(ListTextItem.Builder(this.getString(R.string.please_account))
                                .setText(UIModel.getOrgDisplayName(userInfo))
                                .setClickable(false)
                                .builder())
                        .addItem(ListTextItem.Builder(this.getString(R.string.monile_ph))
                                .setText(if (userInfo.mobile != null) userInfo.mobile else "")
                                .setClickable(false)
                                .builder()),
                Group()
                        .addTextItem(this.getString(R.string.devices_list))
                        .addTextItem(this.getString(R.string.safety_psw_setting))
        )
        adapter = ListGroupAdapter(this, groups)
        // Sets the mobile row's clickability from the current binding config before the click
        // listener and recycler view are attached.
        mobileBindState()
        adapter?.setOnGroupItemClick(object : OnGroupItemClickListener {
            override fun onGroupItemClick(view: View, group: Int, child: Int) {
                // In group 0 the child index is not checked, so the binding config alone decides
                // whether a tap does anything.
                when (group) {
                    0 -> {
                        var bindingConfig = YDApiClient.getModelManager().settingModel.mobileBindingConfig
                        if (bindingConfig != null && bindingConfig.isEnable) {
                            Logger.error("bind mobile is open")
                            // The callback's pair carries the URL in its second element; the task
                            // is posted to the main executor so that its navigation runs there.
                            YDApiClient.getModelManager().collectionModel.getAppWebUrl("mobileBind",
                                    { param -> TaskManager.getMainExecutor().post(MobileBindUrlTask(param, this@AccountSafetyActivity)) }, null)
                        }
                    }
                    1 -> {
                        when (child) {
                            0 -> {//设备列表
                                ActivityDispatcher.gotoDeviceList(context)
                            }
                            1 -> {//离线查看
                                ActivityDispatcher.gotoOfflineSetting(context)
                            }
                        }
                    }
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(ListGroupDecoration())
        recyclerView.adapter = adapter
    }

    override fun initSecondaryIfOvermuch() {
        val orgModel = YDApiClient.getModelManager().orgModel
        // The mobile row is refreshed only when NOTIFICATION_USER_DETAIL later arrives for the
        // logged-in gid.
        orgModel.getUserDetail(YDLoginModel.getGid())
        this.commonConfig = YDApiClient.getModelManager().settingModel.modifyProfileConfig
        setDeviceUnread()
        // Called directly so the password row shows its hint when the screen opens, not only after
        // a notification.
        onNewOfflinePassword()
    }

    override fun handleIntent(intent: Intent?) = false

    @NotificationHandler(name = "setHasEnterDeviceList")
    internal fun onSetHasEnterDeviceList() {
        setDeviceUnread()
    }

    @NotificationHandler(name = "kNewOfflinePassword")
    private fun onNewOfflinePassword() {

        val offlinePassword = YDApiClient.getModelManager().collectionModel.offlinePassword
        val textItem = groups[1].getTextItem(1)
        // Shows the "not set" text when the password is null or empty, and blanks the row once one
        // exists.
        textItem.text = (if (StringUtils.isEmptyOrNull(offlinePassword)) getString(R.string.not_setup) else "")
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "kMobileBindStateChange")
    private fun onMobileBindingState() {
        mobileBindState()
    }

    private fun mobileBindState() {
        var bindingConfig = YDApiClient.getModelManager().settingModel.mobileBindingConfig
        if (bindingConfig != null && bindingConfig.isEnable) {
            // Only the mobile row is toggled; the name row keeps the non-clickable state it was
            // built with.
            groups[0].getItem(1).clickable = true
            adapter?.notifyDataSetChanged()
        } else {
            groups[0].getItem(1).clickable = false
            adapter?.notifyDataSetChanged()
        }
    }

    @NotificationHandler(name = "kWebImpNotification")
    private fun onWebImplNotification(result: Int) {
        Logger.info("mobile binding success")
        // Only result 0 triggers a fresh user-detail request, whose result then updates the mobile
        // row through onUserDetail.
        if (result == 0) {
            YDApiClient.getModelManager().orgModel.getUserDetail(YDLoginModel.getGid())
        }
    }

    @NotificationHandler(name = "NOTIFICATION_USER_DETAIL")
    internal fun onUserDetail(profile: UserInfo, customFields: JSONArray?) {
        // Details for any other user are ignored, so the mobile row always shows the logged-in
        // user's number.
        if (profile.gid != YDLoginModel.getGid()) return
        this@AccountSafetyActivity.profile = profile
        Logger.info("mobile binding success : " + this.profile.mobile)
        val textItem = groups[0].getTextItem(1)
        textItem.text = if (this.profile.mobile != null) this.profile.mobile else ""
        adapter?.notifyDataSetChanged()
    }

    private fun setDeviceUnread() {

    }
}
