/*
 * Only the transfer button acts: it opens the session's single-member selector titled
 * transfer-this-group, passing false and request code 4101. Other buttons leave the screen
 * unchanged.
 */
package im.xinda.youdu.ui.activities

import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.dialog.DialogButtonClick
import im.xinda.youdu.ui.presenter.ActivityDispatcher

/**
 * 交接群对话框回调
 */
class ChatDetailActivityLoadDataAndBindListenersOnGroupItemClickClosure1x6 constructor(private val chatDetailActivity: ChatDetailActivity) : DialogButtonClick {

    override fun onClick(buttonName: String) {
        if (LanguageUtil.getString(R.string.transfer) == buttonName) {
            ActivityDispatcher.gotoSessionMemberSingleSelector(chatDetailActivity.context,
                    chatDetailActivity.sessionInfo.sessionId,
                    LanguageUtil.getString(R.string.transfer_this_group),
                    false, 4101)

        }
    }

}
