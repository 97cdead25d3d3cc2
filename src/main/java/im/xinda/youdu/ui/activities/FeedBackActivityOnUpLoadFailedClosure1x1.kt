package im.xinda.youdu.ui.activities

import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.dialog.DialogButtonClick

import java.io.File

/**
 * 反馈发送失败，选择“再次发送”时重新上传
 */
class FeedBackActivityOnUpLoadFailedClosure1x1 constructor(
        private val activity: FeedBackActivity,
        private val address: String,
        private val content: String,
        private val fileList: List<File>) : DialogButtonClick {

    override fun onClick(buttonName: String) {
        if (buttonName == activity.getString(R.string.send_again)) {
            activity.upLoadWraper(address, content, fileList)
        }
    }
}
