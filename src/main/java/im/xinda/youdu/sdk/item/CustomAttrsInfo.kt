/*
 * Data class pairing an attribute key with an optional name and an on flag, on by default.
 */
package im.xinda.youdu.sdk.item

data class CustomAttrsInfo(
    var key:String,
    var name:String?,
    var on:Boolean=true
){
}
