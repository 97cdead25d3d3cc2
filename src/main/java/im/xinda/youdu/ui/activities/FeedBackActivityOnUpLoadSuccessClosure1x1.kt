package im.xinda.youdu.ui.activities

import im.xinda.youdu.ui.dialog.DialogButtonClick

/**
 * 反馈发送成功，确认后返回
 */
class FeedBackActivityOnUpLoadSuccessClosure1x1 constructor(private val activity: FeedBackActivity) : DialogButtonClick {

    override fun onClick(buttonName: String) {
        activity.finish()
    }
}
