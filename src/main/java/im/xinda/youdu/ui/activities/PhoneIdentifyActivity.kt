/*
 * Shows a settings list with one switch for caller identification and keeps that switch in step
 * with collectionModel's isOpenPhoneIdentify flag. Turning the switch on runs turnOnButton. It
 * asks for the phone permissions with request code 9 and then checks the overlay (alter window)
 * permission. If the overlay permission is missing, the user is sent to system settings, or told
 * to grant it by hand. The result comes back through onActivityResult, or through onResume when
 * showAlterWindowPermission is set. isFirstTime, read in initSecondaryIfOvermuch, makes the first
 * onResume start the enable flow by itself.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.OnGroupItemClickListener
import im.xinda.youdu.ui.adapter.items.ListButtonItem
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.dialog.DialogButtonClick
import im.xinda.youdu.ui.dialog.EmphasizeTextDialog
import im.xinda.youdu.ui.dialog.MaterialDialog
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.presenter.PermissionPresenter

class PhoneIdentifyActivity : BaseActivity() {

    lateinit var recyclerView: RecyclerView
    var adapter: ListGroupAdapter? = null
    lateinit var groups: List<Group>

    /**
     * Holds this activity so the anonymous listeners and tasks below can pass it where a context
     * or BaseActivity is needed.
     */
    var context: PhoneIdentifyActivity = this

    /**
     * Set when the user was told to grant the overlay permission without being sent to a settings
     * screen. The next onResume reads it, rechecks the permissions and always clears it.
     */
    var showAlterWindowPermission = false

    /**
     * True only when collectionModel had not recorded a visit to this screen. It is cleared once
     * the first automatic enable attempt starts.
     */
    var isFirstTime = false

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    override fun initSetting(setting: Setting) {
        setting.title = getString(R.string.phone_identify)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
    }

    override fun loadDataAndBindListeners() {
        val group1 = Group()
        // A single group with a single button item that starts off. Every handler reaches it as
        // groups[0].items[0] cast to ListButtonItem, so putting another item in front of it would
        // break those casts.
        groups = arrayListOf(group1.addButtonItem(getString(R.string.colleague_call_phone_identify), false)
                .setGroupHelper(object : GroupHelper() {
                    // The getter inflates a new tip view on each access, with no parent.
                    override val footerView: View? get() {
                        return LayoutInflater.from(context).inflate(R.layout.layout_phone_identify_tip, null)
                    }
                }))

        adapter = ListGroupAdapter(this, groups)
        adapter?.setOnGroupItemClick(object : OnGroupItemClickListener {
            override fun onGroupItemClick(v: View, groupPosition: Int, childPosition: Int) {
                // Turning off is stored at once. Turning on only starts the permission flow, which
                // sets the item and the model later, from its callbacks.
                if ((groups[0].items[0] as ListButtonItem).on) {
                    (groups[0].items[0] as ListButtonItem).on = false
                    YDApiClient.getModelManager().collectionModel.setIsOpenPhoneIdentify(false)
                } else {
                    turnOnButton()
                    adapter!!.notifyDataSetChanged()
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(ListGroupDecoration())
        recyclerView.adapter = adapter
    }

    override fun initSecondaryIfOvermuch() {
        // The viewed flag is read before viewPhoneIdentify is called, so isFirstTime reflects the
        // state before this visit.
        isFirstTime = !YDApiClient.getModelManager().collectionModel.isViewPhoneIdentify
        YDApiClient.getModelManager().collectionModel.viewPhoneIdentify()
    }

    override fun onResume() {
        super.onResume()
        // adapter is assigned only after groups, so a non-null adapter also means the lateinit
        // groups can be indexed safely.
        if (adapter != null) {

            // This applies only after a hand-grant prompt while the feature is still off. The
            // feature is stored as on only if both the overlay and the phone permissions now pass.
            if (showAlterWindowPermission
                    && !YDApiClient.getModelManager().collectionModel.isOpenPhoneIdentify) {
                val checkAlterWindow = PermissionPresenter.checkAlterWindow()
                val checkSelfPermissions = PermissionPresenter.checkSelfPermissions(context, PermissionPresenter.permissionsListenPhone)
                if (checkAlterWindow && checkSelfPermissions) {
                    YDApiClient.getModelManager().collectionModel.setIsOpenPhoneIdentify(true)
                    showTurnOnTip()
                }
            }
            // Copies the model's flag back into the switch on every resume and refreshes the list.
            updateButton(YDApiClient.getModelManager().collectionModel.isOpenPhoneIdentify)


            // On a first visit with the switch still off, the enable flow starts once; clearing
            // the flag stops later resumes from repeating it.
            if (isFirstTime && !(groups[0].items[0] as ListButtonItem).on) {
                turnOnButton()
                isFirstTime = false
            }

        }
        // Cleared outside the adapter check, so the flag never lasts past one resume.
        showAlterWindowPermission = false
    }

    companion object {
        /**
         * Request code used to open the system overlay settings; onActivityResult matches it.
         */
        val AT_SYSTEM_SETTING = 0
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == AT_SYSTEM_SETTING) {
            // The overlay permission is checked again on the main executor 500 ms later. If it is
            // still missing, the switch goes off and a failure dialog names the overlay
            // permission. If it is granted, the switch goes on and the tip is shown.
            TaskManager.getMainExecutor().postDelayed(object : Task() {
                override fun run() {
                    if (!PermissionPresenter.checkAlterWindow()) {
                        updateButton(false)
                        showAlterDialog(getString(R.string.fs2_turn_on_phone_identify_fail_tip,
                                LanguageUtil.getAppName(), getString(R.string.alert_window_permission)))
                    } else {
                        updateButton(true)
                        showTurnOnTip()
                    }
                }
            }, 500)
        }
    }

    private fun turnOnButton() {

        // Requests permissionsListenPhone with request code 9. The granted and never-ask-again
        // callbacks act only on that code.
        PermissionPresenter.checkPermission(object : PermissionPresenter.PermissionListener() {
            override fun getActivity(): BaseActivity {
                return context
            }

            override fun onPermissionsGranted(requestCode: Int, isAsk: Boolean) {
                if (requestCode == 9) {
                    // Phone permission is granted but the overlay is not, so the feature stays off
                    // until the overlay is granted.
                    if (!PermissionPresenter.checkAlterWindow()) {
                        updateButton(false)
                        val appName = LanguageUtil.getAppName()
                        val msg = getString(R.string.fs_no_authorization_alert_window_permission, appName)
                        // From API 23 on, the dialog offers a button that opens the system overlay
                        // screen. If that navigation reports failure, a posted task shows a
                        // failure message and sets the flag for onResume. Below API 23 only the
                        // message is shown, and the flag is set.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            showConfirmDialog(msg,
                                    object : DialogButtonClick {
                                        override fun onClick(buttonName: String) {
                                            if (buttonName == getString(R.string.goto_setting)) {
                                                val isSuccess = ActivityDispatcher.gotoSystemAlterWindowSetting(context, AT_SYSTEM_SETTING)
                                                if (!isSuccess) {
                                                    TaskManager.getMainExecutor().post(object : Task() {
                                                        override fun run() {
                                                            showAlterDialog(getString(R.string.goto_alert_window_permission_activity_fail))
                                                            showAlterWindowPermission = true
                                                        }
                                                    })
                                                }
                                            }
                                        }
                                    },
                                    getString(R.string.goto_setting),
                                    getString(R.string.cancel))
                        } else {
                            showAlterDialog(msg)
                            showAlterWindowPermission = true
                        }


                    } else {
                        (groups[0].items[0] as ListButtonItem).on = true
                        // Both permissions are held, so the item and the model are switched on
                        // together and the tip follows.
                        YDApiClient.getModelManager().collectionModel.setIsOpenPhoneIdentify(true)
                        showTurnOnTip()
                    }
                }
            }

            // Unlike the other two callbacks, this one does not check the request code.
            override fun onPermissionDenied(requestCode: Int) {
                showAlterDialog(getString(R.string.fs2_turn_on_phone_identify_fail_tip,
                        LanguageUtil.getAppName(), getString(R.string.phone_permission)))
                updateButton(false)
            }

            override fun onPermissionsDeniedNeverAskAgain(activity: BaseActivity?, requestCode: Int, deniedPermissions: Array<String>?) {
                if (requestCode == 9) {
                    showAlterDialog(getString(R.string.fs2_turn_on_phone_identify_fail_tip,
                            LanguageUtil.getAppName(), getString(R.string.phone_permission)))
                    updateButton(false)
                }
            }
        }, PermissionPresenter.permissionsListenPhone, 9, true)
    }

    /**
     * Sets the switch and the stored flag to the same value, then redraws the list if it has been
     * built.
     */
    private fun updateButton(on: Boolean) {
        (groups[0].items[0] as ListButtonItem).on = on
        YDApiClient.getModelManager().collectionModel.setIsOpenPhoneIdentify(on)
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
    }

    private fun showTurnOnTip() {
        // Delayed and posted tasks can reach this after the activity has begun finishing; in that
        // case no dialog is shown.
        if (isFinishing) {
            return
        }
        val dialog: MaterialDialog = EmphasizeTextDialog(this).setContent(getString(R.string.fs_turn_on_phone_identify_tip, LanguageUtil.getAppName()))
                .setTitle(getString(R.string.caller_identification_is_open))
                .setFirstButton(getString(R.string.view_guide))
                .setDialogButtonClick(object : DialogButtonClick {
                    override fun onClick(buttonName: String) {
                        // Only the guide button acts; it opens the launch permission screen.
                        if (buttonName == getString(R.string.view_guide)) {
                            ActivityDispatcher.gotoLaunchPermission(context)
                        }
                    }
                })
        dialog.setCancelable(false)
        dialog.show()
    }
}
