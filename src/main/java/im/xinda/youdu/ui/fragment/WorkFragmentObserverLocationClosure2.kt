/*
 * Permission listener for a page's location request: when request code 8 is granted it subscribes
 * to LocationObserver and passes results, LocationInfo or null, to ydWebImpl.onLocationResult for
 * currentWebView. Either kind of denial reports null at once. Error codes 12 and 13 can raise a
 * settings prompt, and a fake location under detectMockLocation raises an alert that finishes the
 * activity.
 */
package im.xinda.youdu.ui.fragment

import android.app.Activity
import android.os.Build
import im.xinda.youdu.sdk.item.LocationInfo
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.dialog.DialogButtonClick
import im.xinda.youdu.ui.observer.LocationObserver
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.presenter.PermissionPresenter
import java.util.concurrent.atomic.AtomicBoolean

class WorkFragmentObserverLocationClosure2(
    private val fragment: WorkFragment,
    private val systemCallback: Boolean
) : PermissionPresenter.PermissionListener() {
    override fun getActivity(): BaseActivity = fragment.parentActivity()

    override fun onPermissionsGranted(requestCode: Int, isAsk: Boolean) {
        if (requestCode == 8) {
            // Cleared first, so the onceLocation argument passed below is always false.
            fragment.onceLocation = false
            fragment.mobserver = LocationObserver
            // Shared by every call of the callback for this subscription: once either the settings
            // prompt or the mock alert has been shown, neither appears again.
            val isPrompt = AtomicBoolean(false)
            fragment.mobserver!!.observerLocation({ result ->
                val mErrorCode: Int = result.first
                val mInfo: LocationInfo? = result.second
                // When systemCallback is true these codes skip the prompt and reach only the final
                // report.
                if ((mErrorCode == 13 || mErrorCode == 12) && !systemCallback) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (!isPrompt.get()) {
                            fragment.showConfirmDialog("${LanguageUtil.getAppName()}要求使用你的地理位置，请在位置设置中打开GPS和无线网络，是否允许", object : DialogButtonClick{
                                override fun onClick(buttonName: String) {
                                    if ("去设置".equals(buttonName, ignoreCase = true)) {
                                        ActivityDispatcher.gotoSystemLocation(
                                            fragment.context as Activity?,
                                            8
                                        )
                                    } else {
                                        fragment.ydWebImpl!!.onLocationResult(fragment.currentWebView, null)
                                    }
                                }
                            }, "去设置", "取消")
                            isPrompt.set(true)
                            // Skips the report for this result; the dialog reports instead, null
                            // on cancel, while the settings button calls gotoSystemLocation with
                            // code 8.
                            return@observerLocation
                        }
                    }
                    // Reached below API 23 or once a prompt has been shown; this null report is
                    // followed by a second one carrying mInfo at the end.
                    fragment.ydWebImpl!!.onLocationResult(fragment.currentWebView, null)
                }
                // The alert's one button finishes the activity; the final report still runs right
                // after the alert is shown.
                if (fragment.detectMockLocation && mErrorCode == LocationInfo.Type.Fake.value && !isPrompt.get()) {
                    activity.showAlertDialog(fragment.getString(R.string.warning),
                        fragment.getString(R.string.clock_in_hint),
                        fragment.getString(R.string.clock_in_warning_content),
                        object : DialogButtonClick {
                            override fun onClick(buttonName: String) {
                                activity.finish()
                            }
                        }, fragment.getString(R.string.close))
                    isPrompt.set(true)
                }
                fragment.ydWebImpl!!.onLocationResult(fragment.currentWebView, mInfo)
            }, fragment.onceLocation, fragment.detectMockLocation)
        }
    }

    override fun onPermissionDenied(requestCode: Int) {
        fragment.ydWebImpl!!.onLocationResult(fragment.currentWebView, null)
    }

    override fun onPermissionsDeniedNeverAskAgain(activity: BaseActivity, requestCode: Int,
        deniedPermissions: Array<String>) {
        fragment.ydWebImpl!!.onLocationResult(fragment.currentWebView, null)
    }
}
