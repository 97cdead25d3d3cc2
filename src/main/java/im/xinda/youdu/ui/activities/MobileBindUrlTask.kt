package im.xinda.youdu.ui.activities

import android.util.Pair
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.model.ApiWrapper
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.presenter.ActivityDispatcher

class MobileBindUrlTask(private val pair: Pair<String, String>, private val activity: AccountSafetyActivity) : Task() {
    override fun run() {
       var  mobileBindUrl = pair.second
        if (!mobileBindUrl.startsWith("http://") && !mobileBindUrl.startsWith("https://")) {
            Logger.error("mobile bind url is invalid")
            return
        }
        var baseUrl = ApiWrapper.getInstance().getServerAddr("jgapp")
        // An empty server address ends the task silently, without a log entry.
        if (baseUrl == "") {
            return
        }
        if (baseUrl.lastIndexOf("/") == baseUrl.length - 1 && baseUrl.length != 0) {
            baseUrl = baseUrl.substring(0, baseUrl.length - 1)
        }
        // The escaped dollars put the literal $appVer$ into the URL; nothing is substituted here.
        mobileBindUrl = String.format("%s/v3/api/jgapp/openurl?redirect=%s&devtype=mobile&appver=\$appVer\$", baseUrl, Utils.toURLEncoded(mobileBindUrl))
        Logger.info("mobileBindUrl is " + mobileBindUrl)
        ActivityDispatcher.gotoWebWithStyle(activity.context, mobileBindUrl, 0, null, false, true)
    }
}
