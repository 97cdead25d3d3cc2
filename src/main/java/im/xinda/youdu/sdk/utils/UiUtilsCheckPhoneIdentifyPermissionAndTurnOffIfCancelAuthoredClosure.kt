/*
 * Shows a dialog that tells the user caller identification is off, once an Activity is handed to
 * this callback. The dialog text is filled from the app name and the given permission tip, and it
 * offers a single go-to-settings button. Pressing that button opens the permissions editor if the
 * current screen is already PhoneIdentifyActivity, and otherwise dispatches to that screen using
 * the stored context. After the dialog is shown, the callback removes itself through
 * YouduSDK.clearActivityCallBack.
 */
package im.xinda.youdu.sdk.utils

import android.app.Activity
import android.content.Context

import im.xinda.youdu.sdk.YouduSDK
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.activities.PhoneIdentifyActivity
import im.xinda.youdu.ui.dialog.DialogButtonClick
import im.xinda.youdu.ui.dialog.EmphasizeTextDialog
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.presenter.PermissionPresenter

class UiUtilsCheckPhoneIdentifyPermissionAndTurnOffIfCancelAuthoredClosure(private val permissionTip: String, private val context: Context) :
    TaskCallback<Activity> {

    override fun onFinished(activity: Activity) {
        EmphasizeTextDialog(activity)
            .setContent(
                getString(
                    R.string.fs2_on_resume_phone_identify_fail_tip
                    , LanguageUtil.getAppName()
                    , permissionTip
                )
            )
            .setTitle(getString(R.string.caller_identification_is_close))
            .setFirstButton(getString(R.string.goto_setting))
            .setDialogButtonClick(object : DialogButtonClick {
                override fun onClick(buttonName: String) {
                    // The button is matched by its label text, so this string must stay the same
                    // as the one passed to setFirstButton.
                    if (buttonName == getString(R.string.goto_setting)) {
                        if (activity is PhoneIdentifyActivity) {
                            PermissionPresenter.jumpToPermissionsEditorActivity(
                                activity as BaseActivity
                                , 8
                            )
                        } else {
                            ActivityDispatcher.gotoPhoneIdentify(context)
                        }
                    }
                }
            })
            .apply {
                // The dialog is not cancelable, so it is closed through its button rather than by
                // cancelling.
                setCancelable(false)
            }
            .show()
        // This runs right after show(), not after a click, so the callback is cleared even if the
        // user never presses the button.
        YouduSDK.clearActivityCallBack(this)
    }
}
