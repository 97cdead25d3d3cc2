/*
 * Shows the safety password screen: a switch for the password and an entry for modifying it, both
 * driven by the offline password held in the collection model. updateUI reads that password, turns
 * the switch on and enables the modify entry only when the password is non-empty. It runs from
 * initSecondaryIfOvermuch and whenever kNewOfflinePassword is delivered. Tapping the switch with
 * no password opens password creation with argument 1; otherwise the other model's
 * offlinePswEnable result picks which dialog is shown. The modify entry opens creation with
 * argument 3.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.OnGroupItemClickListener
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.dialog.DialogButtonClick
import im.xinda.youdu.ui.dialog.HintTextDialog
import im.xinda.youdu.ui.presenter.ActivityDispatcher

class OfflinePasswordSettingActivity : BaseActivity() {

    /**
     * This stays empty until updateUI loads it. The switch click reads it to choose between
     * opening password creation and showing the switch dialog.
     */
    var userPsw = ""

    var adapter: ListGroupAdapter? = null
    /**
     * Group 0 holds the switch and group 1 holds the modify entry; updateUI and the click listener
     * both rely on these indices.
     */
    lateinit var groups: List<Group>
    lateinit var recyclerView: RecyclerView
    var context: OfflinePasswordSettingActivity = this

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    override fun initSetting(setting: Setting) {
        setting.apply {
            title = getString(R.string.safety_psw_setting)
            navigationIcon = NavigationIcon.BACK
        }
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview) as RecyclerView
    }

    override fun loadDataAndBindListeners() {
        groups = arrayListOf(
                Group().addButtonItem(getString(R.string.safety_psw))
                    .setTips(getString(R.string.after_setting_up_you_need_to_fill_in_psw_to_login)),
                Group().addTextItem(getString(R.string.modify_safety_psw))
        )

        adapter = ListGroupAdapter(this, groups).apply {
            setOnGroupItemClick(object : OnGroupItemClickListener {
                override fun onGroupItemClick(view: View, row: Int, position: Int) {
                    when (row) {
                        0 -> {
                            // userPsw holds the value from the last updateUI call, so this choice
                            // follows that value rather than a fresh read.
                            if (StringUtils.isEmptyOrNull(userPsw)) {
                                ActivityDispatcher.gotoCreatePsw(context, 1)
                            } else {
                                // The answer arrives through the callback, so the dialog appears
                                // only when offlinePswEnable invokes it.
                                YDApiClient.INSTANCE.getModelManager().getOtherModel().offlinePswEnable {
                                    b -> showSwitchDialog(b)
                                }
                            }
                        }
                        1 -> ActivityDispatcher.gotoCreatePsw(context, 3)
                    }
                    // This redraws after every tap, even though item states change only in
                    // updateUI.
                    adapter?.notifyDataSetChanged()
                }
            })
        }

        recyclerView.apply {
            layoutManager = LinearLayoutManager(this@OfflinePasswordSettingActivity)
            setHasFixedSize(true)
            addItemDecoration(ListGroupDecoration())
            adapter = this@OfflinePasswordSettingActivity.adapter
        }
    }

    override fun initSecondaryIfOvermuch() {
        // updateUI writes into groups, so it must run after loadDataAndBindListeners has assigned
        // them.
        updateUI()
    }

    fun updateUI() {
        userPsw = YDApiClient.INSTANCE.getModelManager().getCollectionModel().getOfflinePassword()
        // A null or empty password counts as unset. Both the switch state and the modify entry's
        // enabled state take this one flag.
        val flag = !StringUtils.isEmptyOrNull(userPsw)
        (groups[0].getButtonItem(0)).on = flag
        (groups[1].getItem(0)).enable = flag
        adapter?.notifyDataSetChanged()
    }

    fun showSwitchDialog(enable: Boolean) {
        HintTextDialog(context).let {
            // When enable is false, a two-button confirm dialog is shown. The handler matches the
            // pressed button by its localized label.
            if (!enable) {
                it.setContent(getString(R.string.turn_off_safety_code_results_in_code_clearing))
                        .setFirstButton(getString(R.string.determine))
                        .setSecondButton(getString(R.string.cancel))
                        .setDialogButtonClick(object : DialogButtonClick {
                            override fun onClick(buttonName: String) {
                                if (getString(R.string.determine) == buttonName) {
                                    // Only the determine button reaches this line. The list is not
                                    // redrawn here, because switch state changes only through
                                    // updateUI.
                                    YDApiClient.INSTANCE.getModelManager().getCollectionModel().clearOffLinePassword()
                                }
                            }
                        }).show()
            } else {
                // When enable is true, a single-button notice with no click handler is shown, and
                // the password stays in place.
                it.setContent(getString(R.string.unable_to_turn_off_due_to_safety_policy))
                        .setFirstButton(getString(R.string.determine))
                        .setDialogButtonClick(null).show()
            }
        }
    }

    @NotificationHandler(name = "kNewOfflinePassword")
    private fun onNewOfflinePassword() {
        // This reloads the password and redraws the list, so the switch and the modify entry
        // follow the new value.
        updateUI()
    }

    override fun handleIntent(intent: Intent): Boolean {
        return false
    }

}
