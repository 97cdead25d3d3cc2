/*
 * Map location with a title and content, valid only once a LatLng is set.
 */
package im.xinda.youdu.sdk.item

import com.amap.api.maps.model.LatLng

class PoiInfo(
    var latLng: LatLng?,
    var title: String="",
    var content: String=""
) {
    //判断是否合法
    val isOk: Boolean
        get() = latLng != null
}
