/*
 * Holds one voice or video session's ids, type, invited members and joined members, with simple
 * checks on both member lists.
 */
package im.xinda.youdu.sdk.item

open class VoipInfo(var active: Boolean = false) {

    lateinit var sessionId:String //  "会议id",
    var deviceId:String? =null  //  "音视频房间id",
    var type:Int = 0 //  "会议类型",
    var members:List<Long>?= null //  "参与会议的成员id列表",
    var joined: List<Long>? = null //  "入会成员id列表"

    /**
     * Returns false only when there are two or more members and at least one has joined; otherwise
     * leaving is allowed.
     */
    fun canLeave(): Boolean{
       if (members != null && members!!.size >= 2){
           if(joined!!.size != 0){
               return false
           }
       }
        return true
    }

    fun isJoin(gid: Long):Boolean{
       return joined?.contains(gid) ?: false
    }

    fun contain(gid: Long):Boolean{
        return members?.contains(gid) ?: false
    }

    fun isActive() = active
}
