/*
 * Permission listener for file-chooser captures: on grant, request code 3 launches the camera into
 * a freshly named image file and code 7 launches video capture; other codes do nothing.
 */
package im.xinda.youdu.ui.fragment

import im.xinda.youdu.sdk.YouduSDK
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.activities.ChatActivity
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.presenter.PermissionPresenter

/**
 * 处理 onShowFileChooser 产生的权限收取事宜
 */
class WorkFragmentYDWebChromeClientOnShowFileChooserPermissionListenerClosure1x1(fragment: WorkFragment) :
    PermissionPresenter.PermissionListener() {
    private val fragment: WorkFragment
    override fun getActivity(): BaseActivity =
        YouduSDK.currentActivity() as BaseActivity

    override fun onPermissionsGranted(requestCode: Int, isAsk: Boolean) {
        when (requestCode) {
            3 -> {
                // The name comes from the current epoch millis, e.g. IMG_1700000000000.jpg, and is
                // kept in the static ChatActivity.cameraName as well as passed to gotoCamera with
                // code 4.
                ChatActivity.cameraName =
                    "IMG_" + System.currentTimeMillis() + ".jpg"
                ActivityDispatcher.gotoCamera(fragment.context, ChatActivity.cameraName, 4)
            }
            7 -> ActivityDispatcher.gotoVideoCapture(fragment.context, 5)
        }
    }

    init {
        this.fragment = fragment
    }
}
