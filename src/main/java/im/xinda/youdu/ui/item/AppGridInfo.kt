/*
 * Holds one grid section of apps: a title, an app list, two flags and a fixed span of three.
 */
package im.xinda.youdu.ui.item

import im.xinda.youdu.sdk.item.AppInfo

class AppGridInfo {

    var common: Boolean = false
    var edit: Boolean = false
    val spanCount: Int = 3

    var title: String? = null
    var appInfos: List<AppInfo>? = null
}
