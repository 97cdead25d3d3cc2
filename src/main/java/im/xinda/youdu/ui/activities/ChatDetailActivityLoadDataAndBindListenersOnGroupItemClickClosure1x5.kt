/*
 * Calls exitSession on the chat detail screen only when the pressed button's text equals the
 * determine string; any other button is ignored.
 */
package im.xinda.youdu.ui.activities

import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.dialog.DialogButtonClick

/**
 * 退出会话对话框回调
 */
class ChatDetailActivityLoadDataAndBindListenersOnGroupItemClickClosure1x5 constructor(private val chatDetailActivity: ChatDetailActivity) : DialogButtonClick {

    override fun onClick(buttonName: String) {
        if (LanguageUtil.getString(R.string.determine) == buttonName) {
            chatDetailActivity.exitSession()
        }
    }

}
