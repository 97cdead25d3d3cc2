/*
 * Handles permission grants for web uploads by opening video capture for code 7 or the camera for
 * code 3. The host Context comes from YDWebImpl's bridge, and the request codes passed on are 19
 * and 18.
 */
package im.xinda.youdu.ui.web

import im.xinda.youdu.sdk.YouduSDK
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.activities.ChatActivity
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.presenter.PermissionPresenter

internal class UploadPermissionListener(private val webImpl: YDWebImpl) : PermissionPresenter.PermissionListener() {

    override fun getActivity(): BaseActivity? {
        return YouduSDK.currentActivity() as BaseActivity
    }

    override fun onPermissionsGranted(requestCode: Int, isAsk: Boolean) {
        // Codes other than 7 and 3 are ignored.
        when (requestCode) {
            // video recording
            7 -> ActivityDispatcher.gotoVideoCapture(webImpl.interactWebImplCall.getContext(), 19)
            // image capture
            3 -> {
                // The file name goes into ChatActivity's shared static field and is also passed to
                // gotoCamera, so it is shared with the chat camera flow.
                ChatActivity.cameraName = "IMG_" + System.currentTimeMillis() + ".jpg"
                ActivityDispatcher.gotoCamera(webImpl.interactWebImplCall.getContext(), ChatActivity.cameraName, 18)
            }
        }
    }
}
