/*
 * Abstract contract for checking, adding and removing ids on an online-notice list, plus a
 * change-notification key.
 */
package im.xinda.youdu.sdk.model

abstract class YDMonitorModel {


    abstract fun isOnlineNoticeUser(gid:Long):Boolean
    abstract fun addMemberForOnline(gid:Long)
    abstract fun removeMemberForOnline(gid:Long)
    companion object {
        const val kUserOnlineListChanged = "kUserOnlineListChanged"
    }

}
