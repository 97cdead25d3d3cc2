/*
 * Implemented by types that carry a userGid value of type Long.
 */
package im.xinda.youdu.sdk.utils

interface Signable {
    val userGid: Long
}
