/*
 * Shows two switches for one user, given by the gid extra: one marks the user as a common contact
 * and one turns on online notices. Each switch is seeded from the models. A click sets the item's
 * on flag to the switch state at once, then asks the model to add or remove the user. The outcome
 * arrives later through the NotificationHandler methods. On failure they show a hint and reset the
 * affected switch from the model before redrawing.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.OnGroupItemClickListener
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.widget.SwitchView

class UserSettingActivity : BaseActivity() {

    var gid: Long = 0

    lateinit var groups: List<Group>
    var adapter: ListGroupAdapter? = null
    lateinit var recyclerView: RecyclerView
    var context = this

    override fun handleIntent(intent: Intent): Boolean {
        gid = intent.getLongExtra("gid",0)

        // Returns true only when the extra is absent or 0, because 0 is the default passed to
        // getLongExtra.
        return gid == 0L
    }

    override fun getContentViewId() = R.layout.activity_setting

    override fun initSetting(setting: Setting) {
        setting.title = getString(R.string.setting)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
    }

    override fun loadDataAndBindListeners() {

        // Group order matters: the click handler and the callbacks index groups by position, 0 for
        // common contacts and 1 for online notice, each with its switch at item 0.
        groups = arrayListOf(
            Group().addButtonItemWithIcon(
                getString(R.string.common_contacts), R.drawable.a12300_047,
                UIModel.isFreqUser(gid)
            ).setTips(getString(R.string.set_common_contact_tip)),
            Group().addButtonItemWithIcon(
                getString(R.string.online_notice), R.drawable.a12300_048,
                YDApiClient.modelManager.monitorModel.isOnlineNoticeUser(gid)
            ).setTips(getString(R.string.set_online_notice_tip))
        )

        adapter = ListGroupAdapter(context,groups).apply {
            setOnGroupItemClick(object : OnGroupItemClickListener { override fun onGroupItemClick(view: View, row: Int, position: Int) {
                // row picks the group and position the item inside it; rows other than 0 and 1 are
                // ignored.
                when(row){
                    0 -> {
                        val isChecked = (view as SwitchView).isOpened
                        (this@UserSettingActivity.groups[row]).getButtonItem(position).on = isChecked
                        if (isChecked) {
                            YDApiClient.modelManager.collectionModel.addFreqUser(gid)
                        } else {
                            YDApiClient.modelManager.collectionModel.removeUsers(gid)
                        }
                    }

                    1 -> {
                        val isChecked = (view as SwitchView).isOpened
                        (this@UserSettingActivity.groups[row]).getButtonItem(position).on = isChecked
                        if (isChecked) {
                            YDApiClient.modelManager.monitorModel.addMemberForOnline(gid)
                        } else {
                            YDApiClient.modelManager.monitorModel.removeMemberForOnline(gid)
                        }
                    }
                }
            } })
        }

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(ListGroupDecoration())
        recyclerView.adapter = adapter

    }


    @NotificationHandler(name = "ADD_FREQ_USER_RESULT")
    fun addFreqUserCallback(gid: Long, result: Boolean) {
        if (!result) {
            showHint(getString(R.string.fs_please_check_network, getString(R.string.failed_to_add_common_contact)), false)
        }
        // The redraw is posted 100 ms later on the main executor; on failure stateCallback first
        // rereads the model so the switch flips back.
        TaskManager.getMainExecutor().postDelayed(object : Task() {
            override fun run() {
                if (result) {
                    adapter?.notifyDataSetChanged()
                } else {
                    stateCallback()
                }
            }
        }, 100)
    }

    @NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
    fun removeFreqUserCallback(gid: Long, result: Boolean) {
        if (!result) {
            showHint(getString(R.string.fs_please_check_network, getString(R.string.failed_to_del_common_contact)), false)
        }
        TaskManager.getMainExecutor().postDelayed(object : Task() {
            override fun run() {
                if (result) {
                    adapter?.notifyDataSetChanged()
                } else {
                    stateCallback()
                }
            }
        }, 100)
    }

    @NotificationHandler(name = "kUserOnlineListChanged")
    private fun  onUserOnlineListChanged(gid: Long, result: Boolean){
        // Notifications for other users are ignored, and a true result needs nothing because the
        // switch already matches.
        if(this.gid != gid){
            return
        }

        if(result){
            return
        }

        val isOn = YDApiClient.modelManager.monitorModel.isOnlineNoticeUser(gid)
        (groups[1]).getButtonItem(0).on = isOn
        adapter?.notifyDataSetChanged()
        // The hint follows from the state just reread: if the user is still not an online-notice
        // user the add failed, otherwise the removal did.
        showHint(getString(
            R.string.fs_please_check_network, getString(
                if(!isOn) R.string.failed_to_add_online_notice else R.string.failed_to_cancel_online_notice
            )), false);
    }

    private fun stateCallback() {
        // Rereads common-contact membership from UIModel so the first switch matches the model
        // after a failed request.
        groups.get(0).getButtonItem(0).on = UIModel.isFreqUser(gid)
        adapter?.notifyDataSetChanged()
    }

    override fun initSecondaryIfOvermuch() {

    }
}
