/*
 * VOIP event ordered by ascending id. clone assigns the members, joined, session, type and device
 * fields of another VoipInfo to this event.
 */
package im.xinda.youdu.sdk.item

import im.xinda.youdu.sdk.model.AgoraModel

class VoipEventInfo(val id: Long, val sender: Long, val action: AgoraModel.Action) : VoipInfo(), Comparable<VoipEventInfo> {
    override fun compareTo(other: VoipEventInfo): Int {
        return this.id.compareTo(other.id)
    }

    fun clone(info: VoipInfo) {
        members = info.members
        joined = info.joined
        sessionId = info.sessionId
        type = info.type
        deviceId = info.deviceId
    }
}
