package im.xinda.youdu.ui.activities

import im.xinda.youdu.sdk.lib.task.Task

/**
 * 添加常用联系人结果：成功刷新，失败恢复开关状态
 */
class UserActivityAddFreqUserCallbackClosure constructor(
        private val result: Boolean,
        private val activity: UserActivity) : Task() {

    override fun run() {
        if (result) {
            activity.adapter?.notifyDataSetChanged()
        } else {
            activity.stateCallback()
        }
    }
}
