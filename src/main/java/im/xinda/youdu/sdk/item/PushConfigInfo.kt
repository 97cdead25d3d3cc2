/*
 * Push credentials with a required appId and appSecret, and an appKey defaulting to empty.
 */
package im.xinda.youdu.sdk.item

data class PushConfigInfo(
    var appId: String,
    var appSecret: String,
    var appKey:String="",
) {

}
