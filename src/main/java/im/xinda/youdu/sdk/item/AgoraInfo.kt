/*
 * Holds an Agora app id and certificate; valid only when appId is non-empty.
 */
package im.xinda.youdu.sdk.item

class AgoraInfo(
    var appId: String?,
    var cert: String?
) {
    //判断是否合法
    val isOk: Boolean
        get() = !appId.isNullOrEmpty()
}
