/*
 * Mutable location holder with coordinates, a zoom that defaults to 15, a title, content and an
 * optional file id.
 */
package im.xinda.youdu.sdk.item

class UILocationInfo {
    var fileId: String? = null
    var lat: Double = 0.toDouble()
    var lng: Double = 0.toDouble()
    var zoom: Float = 15f
    var title: String = ""
    var content: String = ""
}
