/*
 * Calls applySessionAdmin on the chat detail screen only when the pressed button's text equals the
 * determine string; any other button does nothing.
 */
package im.xinda.youdu.ui.activities

import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.dialog.DialogButtonClick

/**
 * 会话管理员权限申请回调
 */
class ChatDetailActivityLoadDataAndBindListenersOnGroupItemClickClosure1x2 constructor(private val chatDetailActivity: ChatDetailActivity) : DialogButtonClick {
    override fun onClick(buttonName: String) {
        if (buttonName == LanguageUtil.getString(R.string.determine)) {
            chatDetailActivity.applySessionAdmin()
        }
    }

}
