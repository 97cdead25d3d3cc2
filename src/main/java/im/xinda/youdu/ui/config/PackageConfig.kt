/*
 * Reads build-time flags and server and push settings from Android resources through the SDK's
 * context. Every member goes through getBoolean or getString, so each read resolves the resource
 * again and rests on YouduSDK.getContext() returning a usable context. The property getters build
 * a new ServerInfo or PushConfigInfo on each access.
 */
package im.xinda.youdu.ui.config

import im.xinda.youdu.sdk.YouduSDK
import im.xinda.youdu.sdk.item.PushConfigInfo
import im.xinda.youdu.sdk.item.ServerInfo
import im.xinda.youdu.ui.R

object PackageConfig {
    fun isHideAssistant(): Boolean = getBoolean(R.bool.hide_assistant)

    fun isHideFAQ(): Boolean = getBoolean(R.bool.hide_faq)

    fun isHideBanner(): Boolean = getBoolean(R.bool.hide_banner)

    fun isHideTerms(): Boolean = getBoolean(R.bool.hide_terms)

    fun isHideServerSetting(): Boolean = getBoolean(R.bool.hide_server_setting)

    fun isLoginAccountOnly(): Boolean = getBoolean(R.bool.login_account_only)

    /**
     * A fresh ServerInfo is built on every read, so edits to a returned instance are not seen by
     * later reads.
     */
    val customServerConfig: ServerInfo
        get() {
            val info = ServerInfo()
            info.name = getString(R.string.name)
            info.buin = getString(R.string.buin)
            info.server = getString(R.string.server)
            info.port = getString(R.string.port)
            info.intranet = getString(R.string.intranet)
            return info
        }

    val xiaomiPushConfig: PushConfigInfo
        get() = PushConfigInfo(
            getString(R.string.xiaomi_app_id),
            getString(R.string.xiaomi_app_secret),
            getString(R.string.xiaomi_app_key)
        )

    /**
     * Only two resources are read for this vendor; the third constructor argument is passed as a
     * literal instead of a resource.
     */
    val huaweiPushConfig: PushConfigInfo
        get() = PushConfigInfo(
            getString(R.string.huawei_app_id),
            getString(R.string.huawei_app_secret), ""
        )

    val meizuPushConfig: PushConfigInfo
        get() = PushConfigInfo(
            getString(R.string.meizu_app_id),
            getString(R.string.meizu_app_secret),
            getString(R.string.meizu_app_key)
        )

    val oppoPushConfig: PushConfigInfo
        get() = PushConfigInfo(
            getString(R.string.oppo_app_id),
            getString(R.string.oppo_app_secret), getString(R.string.oppo_app_key)
        )


    /**
     * A resource ID absent from the app throws Resources.NotFoundException from Android rather
     * than returning a default.
     */
    fun getString(resId: Int): String {
        return YouduSDK.getContext().getString(resId)
    }

    fun getBoolean(resId: Int): Boolean {
        return YouduSDK.getContext().resources.getBoolean(resId)
    }
}
