/*
 * A task that reads the current Wi-Fi BSSID and SSID and reports them to the page through
 * YDWebImpl.onGetWiFiBSSID. Each path makes exactly one callback. When Wi-Fi is disabled or there
 * is no connection info, both values are empty strings.
 */
package im.xinda.youdu.ui.web

import android.net.wifi.WifiManager

import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.task.Task

class GetWifiBssidTask(private val wifiManager: WifiManager, private val webImpl: YDWebImpl) : Task() {

    override fun run() {
        val wifiState = wifiManager.wifiState
        // Only the disabled state returns early; states such as enabling still go on to read the
        // connection info.
        if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
            Logger.info("getWiFiBSSID wifi disable")
            webImpl.onGetWiFiBSSID(webImpl.interactWebImplCall.getActivityCurrentWebView(), "", "")
        } else {
            val wifiInfo = wifiManager.connectionInfo
            if (wifiInfo != null) {
                // A null BSSID becomes an empty string, so the callback never gets null.
                val bssid = if (wifiInfo.bssid == null) "" else wifiInfo.bssid
                var ssid = ""
                if (wifiInfo.ssid != null) {
                    ssid = wifiInfo.ssid
                    // All double quotes are removed, so an SSID reported as "MyNet" with quotes
                    // becomes MyNet.
                    ssid = ssid.replace("\"", "")
                }
                webImpl.onGetWiFiBSSID(webImpl.interactWebImplCall.getActivityCurrentWebView(), bssid,
                        ssid)
                Logger.info("getWiFiBSSID success")
            } else {
                webImpl.onGetWiFiBSSID(webImpl.interactWebImplCall.getActivityCurrentWebView(), "", "")
                Logger.info("getWiFiBSSID wifi no connection")
            }
        }
    }
}
