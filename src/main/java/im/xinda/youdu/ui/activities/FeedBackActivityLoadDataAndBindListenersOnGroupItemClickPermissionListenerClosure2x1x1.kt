package im.xinda.youdu.ui.activities

import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.presenter.PermissionPresenter

/**
 * 反馈附件：拍照/录像权限获取后打开相机
 */
class FeedBackActivityLoadDataAndBindListenersOnGroupItemClickPermissionListenerClosure2x1x1 constructor(
        private val activity: FeedBackActivity) : PermissionPresenter.PermissionListener() {

    override fun getActivity(): BaseActivity = activity

    override fun onPermissionsGranted(requestCode: Int, isAsk: Boolean) {
        when (requestCode) {
            // image capture
            3 -> {
                ChatActivity.cameraName = "IMG_" + System.currentTimeMillis() + ".jpg"
                ActivityDispatcher.gotoCamera(activity, ChatActivity.cameraName, activity.AT_CAMERA)
            }
            // video recording
            7 -> ActivityDispatcher.gotoVideoCapture(activity, activity.AT_VIDEO)
        }
    }
}
