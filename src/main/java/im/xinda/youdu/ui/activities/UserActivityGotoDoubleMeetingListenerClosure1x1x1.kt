package im.xinda.youdu.ui.activities

import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.ui.presenter.PermissionPresenter

/**
 * 语音/视频通话权限获取后，先建立单聊会话，再由 CREATE_SINGLE_SESSION_SUCCESS 进入通话
 */
class UserActivityGotoDoubleMeetingListenerClosure1x1x1 constructor(
        private val activity: UserActivity) : PermissionPresenter.PermissionListener() {

    override fun getActivity(): BaseActivity = activity

    override fun onPermissionsGranted(requestCode: Int, isAsk: Boolean) {
        if (requestCode != 5 && requestCode != 7) {
            return
        }
        activity.isVideo = requestCode == 7
        activity.showProgressBar(true)
        YDApiClient.modelManager.sessionModel.createSingleSession(activity.gid)
    }
}
