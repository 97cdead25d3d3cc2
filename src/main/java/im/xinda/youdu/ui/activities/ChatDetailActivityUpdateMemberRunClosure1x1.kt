/*
 * A task that, when run, hands the people list it stored at construction to bindChatMemberView on
 * the chat detail screen.
 */
package im.xinda.youdu.ui.activities

import im.xinda.youdu.sdk.item.UIPeopleInfo
import im.xinda.youdu.sdk.lib.task.Task

class ChatDetailActivityUpdateMemberRunClosure1x1(
        private val chatDetailActivity: ChatDetailActivity,
        private val peopleList: ArrayList<UIPeopleInfo>) : Task() {

    override fun run() {
        chatDetailActivity.bindChatMemberView(peopleList)
    }
}
