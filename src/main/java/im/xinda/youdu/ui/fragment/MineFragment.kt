/*
 * Builds the personal tab as a RecyclerView of four groups: the first group has a profile card as
 * its header, and the rows open settings, files, about, or organization pages. Handlers marked
 * with @NotificationHandler are registered with NotificationCenter in onCreate and cleared in
 * onDestroyView. Most handlers only rebind the adapter, while the upgrade notification recomputes
 * the about row's new flag. The organization rows send a JSON routing event to a React page, but
 * while a meeting is open, creating or joining first asks for a confirmation.
 */
package im.xinda.youdu.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject

import im.xinda.youdu.sdk.YouduSDK
import im.xinda.youdu.sdk.datastructure.tables.UpgradeInfo
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.notification.NotificationCenter
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.model.YDLoginModel
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.Item
import im.xinda.youdu.ui.adapter.base.OnGroupItemClickListener
import im.xinda.youdu.ui.adapter.items.ListLoginItem
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.adapter.viewholders.ProfileViewHolder
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.dialog.DialogButtonClick
import im.xinda.youdu.ui.presenter.ActivityDispatcher

class MineFragment:Fragment() {

    lateinit var recyclerView:RecyclerView
    lateinit var viewHolder:ProfileViewHolder
    /**
     * Nullable until onCreateView builds it, so every handler calls it with ?. in case a
     * notification arrives before the view exists.
     */
    private var adapter: ListGroupAdapter? = null
    /**
     * The order of this list fixes the row indices used by the click listener and by
     * setNeedToUpdate, where groups[2] is the about group.
     */
    lateinit var groups:List<Group>

    init {
        // Called in init so the options-menu flag is set before the fragment is attached.
        setHasOptionsMenu(true)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers every annotated handler of this fragment, so notifications can reach it even
        // before onCreateView runs.
        NotificationCenter.scanHandlers(this)
    }
    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.clearHandlers(this)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.fragment_mine_layout, null)

        recyclerView = contentView.findViewById(R.id.fragment_mine_recyclerview)
        viewHolder = ProfileViewHolder.create(1, context!!)
        // A click on profile_head_main_cl opens the profile; any other clicked view in the card
        // opens signature editing prefilled with the current user's signature.
        viewHolder.onclickListener = View.OnClickListener { view ->
            if (view.id == R.id.profile_head_main_cl) {
                ActivityDispatcher.gotoProfile(activity)
            } else {
                //点击签名
                ActivityDispatcher.gotoSignatureModify(context, UIModel.getSignature(YDLoginModel.getGid()))
            }
        }

        val group1 = Group()
                .addItem(ListTextItem.Builder(LanguageUtil.getString(R.string.setting)).setIcon(R.drawable.a18000_008).builder() as Item)
                .setGroupHelper(object : GroupHelper() {
                    // A getter, so each read builds a fresh login item for the current gid and
                    // rebinds the single shared viewHolder, always returning that same view.
                    override val headerView: View get() {
                        val t = ListLoginItem(YDLoginModel.getGid(), true, true)
                        viewHolder.update(t)
                        return viewHolder.view
                    }


                })
                .setTopEmptyHeight(0)

        val group2 = Group().addItem(ListTextItem.Builder(LanguageUtil.getString(R.string.file)).setIcon(R.drawable.a18000_004).builder() as Item)
        val group3 = Group().addItem(ListTextItem.Builder(LanguageUtil.getString(R.string.about)).setIcon(R.drawable.a18000_009).builder() as Item)

        // The two items here are positions 0 and 1 of row 3 in the click listener.
        val group4 = Group().addItem(ListTextItem.Builder(LanguageUtil.getString(R.string.create_org)).setIcon(R.drawable.a_18000_006).builder() as Item)
                .addItem(ListTextItem.Builder(LanguageUtil.getString(R.string.select_corp)).setIcon(R.drawable.a_18000_005).builder() as Item)

        groups = arrayListOf(group1,group2,group3,group4)
        adapter = ListGroupAdapter(activity!!, groups)
        adapter?.setOnGroupItemClick(object : OnGroupItemClickListener {
            public override fun onGroupItemClick(view: View, row: Int, position: Int) {
                // The row is the group's index in groups and the position is the item's index
                // within that group; only row 3 checks the position.
                when (row) {
                    0->ActivityDispatcher.gotoSetting(activity)
                    1->ActivityDispatcher.gotoFileBrowser(activity, LanguageUtil.getString(R.string.file),-1,false,3,1)
                    2->ActivityDispatcher.gotoAbout2(activity)
                    3->{
                        when (position) {
                            0->{
                                createOrJoinCorg()
                            }
                            1->{
                                selectCorg()
                            }
                        }
                    }
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(ListGroupDecoration())
        recyclerView.adapter = adapter

        // Runs once the adapter exists, so the about row's new flag is correct on first display.
        setNeedToUpdate()
        setDeviceUnread()
        return contentView
    }


    //创建或加入企业，会议中需先确认离开会议
    fun createOrJoinCorg(){
        // While a meeting view exists, nothing is navigated: confirming only ends the meeting, and
        // the user must tap again to reach the organization page.
        if (BaseActivity.meetingView != null) {
            (YouduSDK.currentActivity() as BaseActivity).showHintConfirmDialog(LanguageUtil.getString(R.string.leave_meeting_before_switch_org)
                    , "", object : DialogButtonClick {
                override fun onClick(buttonName: String) {
                    // The dialog reports the tapped button's label, so the match is against the
                    // localized confirm text; cancel does nothing.
                    if (LanguageUtil.getString(R.string.confirm) == buttonName) {
                        BaseActivity.destroyMeeting()
                    }
                }
            }, LanguageUtil.getString(R.string.confirm)
                    , LanguageUtil.getString(R.string.cancel))
        }else{
            val routePageName = JSONObject()
            routePageName["eventName"] = "RoutePageName"
            // The data value is a string that holds JSON, so toJSONString writes it as an escaped
            // string, not as a nested object.
            routePageName["data"] = "{\"pageName\":\"SigninOrgPage\"}"
            ActivityDispatcher.gotoReactMainPage(activity,routePageName.toJSONString(),false)
        }
    }

    //选择企业
    fun selectCorg(){
        // Same event shape as createOrJoinCorg but a different page name, and there is no meeting
        // check.
        val routePageName = JSONObject()
        routePageName["eventName"] = "RoutePageName"
        routePageName["data"] = "{\"pageName\":\"SelectCorpPage\"}"
        ActivityDispatcher.gotoReactMainPage(activity,routePageName.toJSONString(),false)
    }

    private fun setNeedToUpdate() {
        // Also reached from didFetchUpgradeInfo, which can fire when the fragment is not attached
        // to an activity.
        if (activity == null) return
        val upgradeInfo = YDApiClient.INSTANCE.modelManager.upgradeModel.upgradeInfo
        //检查版本更新
        groups[2].getItem(0).isNew = (upgradeInfo != null && !Utils.isLatestVersion(activity, upgradeInfo))
        adapter?.notifyDataSetChanged()
        updateTabUnread()
    }

    private fun setDeviceUnread() {
    }


    private fun updateTabUnread() {
        activity
    }


    @NotificationHandler(name = "kConnectStateChangeNotification")
    private fun onConnectStateChange() {
        adapter?.notifyDataSetChanged()
    }

    /**
     * Both sync flags are ignored; any finished sync rebinds all rows.
     */
    @NotificationHandler(name = "kOrgSyncFinished")
    private fun onOrgSynComplete(isFullSync: Boolean, iSyncSuccess: Boolean) {
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "setHasEnterDeviceList")
    internal fun onSetHasEnterDeviceList() {
        setDeviceUnread()
    }

    @NotificationHandler(name = "VIEW_PHONE_IDENTIFY_NOTIFICATION")
    internal fun onViewPhoneIdentify() {
        setDeviceUnread()
    }


    @NotificationHandler(name = "FetchUpgradeInfoComplted")
    private fun didFetchUpgradeInfo(info: UpgradeInfo, isHttp: Boolean) {
        // The info argument is not used; the flag is recomputed from the upgrade model's stored
        // upgradeInfo.
        setNeedToUpdate()
    }

    @NotificationHandler(name = "NOTIFICATION_MY_INFO_CHANGED")
    private fun onMyInfoChanged() {
        adapter?.notifyDataSetChanged()

    }

    @NotificationHandler(name = "NOTIFICATION_SET_ORGNAME_PREFERENCE")
    internal fun onOrgNamePreferenceChange(preference: Int) {
        adapter?.notifyDataSetChanged()
    }


    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    internal fun onAvatarChangeed(gid: String) {
        onNewUserAvatarDownloaded(gid)
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private fun onNewUserAvatarDownloaded(gid: String) {
        // The Long gid is turned into a string for the comparison, so 42 becomes "42" and only the
        // current user's avatar triggers a rebind.
        if (gid == "" + YDLoginModel.getGid()) {
            adapter?.notifyDataSetChanged()

        }
    }

    @NotificationHandler(name = "kLoginSuccNotification")
    private fun onRelogin(gid: Long?) {
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "kGetEnterpriseName")
    private fun resetTitle(enterpriseName: String) {
        adapter?.notifyDataSetChanged()
    }


}
