/*
 * Shows the About screen as a single list group. Its header shows a fixed app label and the
 * package's versionName, followed by check-update and suggestions rows and then help entries that
 * are fetched asynchronously. A row tap is mapped by its position to update, feedback or a help
 * web page. The update row's text and new flag are recomputed by setNeedToUpdate from upgrade
 * info, which comes from notifications or the upgrade model's cached value. The footer links open
 * the service agreement and privacy policy; findViewsId must run before loadDataAndBindListeners
 * because the views are lateinit.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject

import im.xinda.youdu.sdk.datastructure.tables.UpgradeInfo
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.HelpInfo
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.OnGroupItemClickListener
import im.xinda.youdu.ui.config.PackageConfig
import im.xinda.youdu.ui.presenter.ActivityDispatcher

class AboutActivity : BaseActivity() {
    enum class DispatchType {
        UPDATE, INVITE, FEEDBACK, HELPList
    }

    private lateinit var copyRightTV: TextView
    private lateinit var privacyPolicyTv: TextView
    private lateinit var serviceTermTv: TextView
    private lateinit var llCopyRight: LinearLayout
    lateinit var recyclerView: RecyclerView
    /**
     * Points at the activity itself, so the anonymous listeners below can pass it where `this`
     * would mean the listener object.
     */
    var context: AboutActivity = this@AboutActivity
    var adapter: ListGroupAdapter? = null
    /**
     * Always holds one group, and index 0 is used everywhere for it.
     */
    lateinit var groups: List<Group>
    var upgradeInfo: UpgradeInfo? = null
      /**
       * Help rows are added in the same main-thread task that assigns this list, so gotoHelp
       * cannot run before it is set.
       */
      lateinit var helpList: List<HelpInfo>
    override fun getContentViewId(): Int {
        return R.layout.activity_about
    }

    override fun initSetting(setting: Setting) {
        with(setting) {
            title = LanguageUtil.getString(R.string.about)
            navigationIcon = NavigationIcon.BACK
        }
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
        copyRightTV = findViewById(R.id.about_copyright_textview)
        privacyPolicyTv = findViewById(R.id.tv_privacy)
        serviceTermTv = findViewById(R.id.tv_term)
        llCopyRight = findViewById(R.id.llCopyRight)
    }

    override fun handleIntent(intent: Intent): Boolean {
        return false
    }

    override fun loadDataAndBindListeners() {
        val group = Group().addTextItem(LanguageUtil.getString(R.string.check_update))
                .addTextItem(LanguageUtil.getString(R.string.suggestions))
                .setGroupHelper(object : GroupHelper() {
            override val headerView: View
                get() {
                    // Inflated with a null parent each time the getter is read.
                    val linearLayout = LayoutInflater.from(context).inflate(R.layout.icon_text, null) as LinearLayout
                    val packageInfo = packageManager.getPackageInfo(packageName, 0)
                    val app_name = linearLayout.findViewById<TextView>(R.id.icon_name_textview)
                    val version = linearLayout.findViewById<TextView>(R.id.numberVer)
                    app_name.text= "Felo weekly 28"
                    // The version text wraps the versionName, so versionName 2.1 shows as
                    // build(2.1).
                    version.text= "build("+packageInfo.versionName+")"
                    return linearLayout
                }
        }).setTopEmptyHeight(0)
        groups = arrayListOf(group)
        adapter = ListGroupAdapter(this, groups).apply {
            setOnGroupItemClick(object : OnGroupItemClickListener {
                override fun onGroupItemClick(view: View, typeID: Int, pos: Int) {
                    // The choice depends only on row position; see getDispatchTypeByPosition.
                    var dispatchType = getDispatchTypeByPosition(pos)
                    when (dispatchType) {
                        DispatchType.UPDATE -> ActivityDispatcher.gotoUpdate(context, upgradeInfo)
                        DispatchType.INVITE -> ActivityDispatcher.gotoInvitationShow(context)
                        DispatchType.FEEDBACK -> gotoFeedBack()
                        DispatchType.HELPList -> gotoHelp(pos)
                    }
                }
            })
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
        serviceTermTv.setOnClickListener { ActivityDispatcher.gotoServiceAgreement(context) }
        copyRightTV.setOnClickListener { ActivityDispatcher.gotoServiceAgreement(context) }
        privacyPolicyTv.setOnClickListener { ActivityDispatcher.gotoPrivacyPolicy(context) }
        if (PackageConfig.isHideTerms()) {
            privacyPolicyTv.visibility = View.GONE
        }
        addHelpList()
    }

    private fun gotoHelp(pos: Int) {
        helpList.forEach {
            // Compares the clicked item's tag with each help title and opens the first match's
            // URL. The return leaves gotoHelp from inside the inline forEach, and if nothing
            // matches, nothing happens.
            if (groups[0].getItem(pos).tag == it.title) {
                ActivityDispatcher.gotoYouduWeb(this@AboutActivity, it.url, 0, it.title)
                return
            }
        }
    }


    private fun addHelpList() {
        // The result is posted to the main executor before it touches helpList, the group or the
        // adapter.
        YDApiClient.getModelManager().collectionModel.getHelpList { list ->
            TaskManager.getMainExecutor().post(object : Task() {
                override fun run() {
                    // A null list is treated as empty, so no help rows are added.
                    helpList = list ?: ArrayList()
                    helpList.forEach { groups[0].addTextItem(it.title) }
                    adapter?.notifyDataSetChanged()
                }
            })
        }
    }

    fun gotoFeedBack() {
        // Feedback needs server support; without it the user gets an alert and nothing opens.
        if (!YDApiClient.getModelManager().settingModel.isServerSupport3_3) {
            showAlterDialog(LanguageUtil.getString(R.string.server_too_old_please_contact_admin_to_upgrade))
            return
        }
        ActivityDispatcher.gotoFeedBack(context)
    }

    override fun initSecondaryIfOvermuch() {
        didFetchInvitationGet(YDApiClient.getModelManager().otherModel.invitationConfig)
        // Refreshes the update row even before any upgrade notification arrives.
        setNeedToUpdate()
    }


    @NotificationHandler(name = "FetchUpgradeInfoComplted")
    private fun didFetchUpgradeInfo(info: UpgradeInfo?, isHttp: Boolean) {
        // Only HTTP-sourced info replaces upgradeInfo; other results are ignored.
        if (isHttp) {
            upgradeInfo = info
            setNeedToUpdate()
            return
        }
    }

    @NotificationHandler(name = "kDownloadApkResult")
    internal fun onDownloadApkResult(upgradeInfo: UpgradeInfo) {
        this.upgradeInfo = upgradeInfo
        setNeedToUpdate()
    }

    @NotificationHandler(name = "kNotificationInvitationGet")
    private fun didFetchInvitationGet(config: JSONObject?) {
    }

    private fun setNeedToUpdate() {
        // Falls back to the upgrade model's cached info when no notification has supplied one.
        if (upgradeInfo == null) {
            upgradeInfo = YDApiClient.getModelManager().upgradeModel.upgradeInfo
        }
        // If upgradeInfo is still null, needUpdate is false and the row reads as latest version.
        val needUpdate = upgradeInfo != null && !Utils.isLatestVersion(this, upgradeInfo)
        // Row 0 is the check-update row, the same one position 0 maps to UPDATE.
        val item = groups[0].getTextItem(0)
        item.isNew = needUpdate
        item.text = LanguageUtil.getString(if (needUpdate) R.string.discover_the_new_version else R.string.latest_version)
        adapter?.notifyDataSetChanged()
    }

    // the update row, the feedback row, then the help list
    private fun getDispatchTypeByPosition(position: Int): DispatchType {
        // With two help entries, positions 2 and 3 both resolve to HELPList, and gotoHelp then
        // finds the title.
        return when (position) {
            0 -> DispatchType.UPDATE
            1 -> DispatchType.FEEDBACK
            else -> DispatchType.HELPList
        }
    }
}
