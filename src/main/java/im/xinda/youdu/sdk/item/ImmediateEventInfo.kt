/*
 * Immediate event record whose type defaults to At; content and sessionId throw if read before
 * being set.
 */
package im.xinda.youdu.sdk.item

class ImmediateEventInfo {
    enum class Type {
        At,
        Reference,
        Online
    }

    var type: Type = Type.At

    lateinit var content: String

    var gid: Long = 0L
    var msgId: Long = 0L
    lateinit var sessionId: String

}
