/*
 * SMS recipient whose key is the gid for type 0 and the mobile number for any other type.
 */
package im.xinda.youdu.sdk.item

class UISmsUserInfo {

    var gid: Long = 0
    var mobile: String? = null
    var type: Int = 0
    var name: String = ""

    fun getKey(): String {
        return when (type) {
            0 -> gid.toString()
            else -> mobile ?: ""
        }
    }
}
