/*
 * Mutable holder for an app link's url, title, tips and action codes; action defaults to 0, the
 * other fields to null.
 */
package im.xinda.youdu.sdk.item

class UIAppUrlInfo {
    var url: String? = null

    var title: String? = null

    var tips: String? = null

    var action: Int = 0

    var openmodel: Int? = null

    var appAction: Int? = null
}
