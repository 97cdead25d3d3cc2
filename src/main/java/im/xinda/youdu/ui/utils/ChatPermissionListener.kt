/*
 * Reacts to granted permission requests from the chat screen by opening the matching capture,
 * conference or map screen. The context is cast to ChatActivity on the conference paths, so it
 * must be one there. setConference must be called before the grant arrives, because request codes
 * 5 and 7 branch on that flag.
 */
package im.xinda.youdu.ui.utils

import android.content.Context

import im.xinda.youdu.sdk.YouduSDK
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.activities.ChatActivity
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.presenter.PermissionPresenter
import im.xinda.youdu.ui.service.NotificationService

class ChatPermissionListener(
        private var context: Context) : PermissionPresenter.PermissionListener() {
    private var isConference: Boolean = false
    override fun getActivity(): BaseActivity? {
        // Returns the activity the SDK reports as current, which need not be the context held by
        // this listener.
        return YouduSDK.currentActivity() as BaseActivity
    }

    fun setConference(conference: Boolean) {
        isConference = conference
    }

    override fun onPermissionsGranted(requestCode: Int, isAsk: Boolean) {
        // Request codes not listed below are ignored, and the conference flag only changes the
        // outcome for 5 and 7.
        when (requestCode) {
            // audio recording
            5 -> if (isConference) {
                (context as ChatActivity).onVideoConferenceClick(false)
            }
            // video recording
            7 -> if (isConference) {
                (context as ChatActivity).onVideoConferenceClick(true)
            } else {
                ActivityDispatcher.gotoVideoCapture(context, 16)
            }
            // image capture
            3 -> {
                run {
                    // The timestamped name is written to ChatActivity's shared static field first
                    // and then passed to gotoCamera, so both hold the same value; at 1234 ms the
                    // name is IMG_1234.jpg.
                    ChatActivity.cameraName = "IMG_" + System.currentTimeMillis() + ".jpg"
                    ActivityDispatcher.gotoCamera(context, ChatActivity.cameraName,
                            1)
                }
            }
            // location
            8 -> {
                // The map screen opens only when isAsk is false; a grant with isAsk true does
                // nothing.
                if (!isAsk) {
                    ActivityDispatcher.gotoMapLocation(context, NotificationService.nowChatSessionId)
                }
            }
        }
    }
}
