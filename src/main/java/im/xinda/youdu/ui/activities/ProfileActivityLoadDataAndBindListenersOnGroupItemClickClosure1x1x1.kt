/*
 * A task that opens a bind URL, the pair's second value, through the jgapp server's openurl
 * endpoint. It URL-encodes the target as the redirect parameter and navigates via
 * ActivityDispatcher.gotoWebWithStyle from the given ProfileActivity's context.
 */
package im.xinda.youdu.ui.activities

import android.util.Pair

import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.model.ApiWrapper
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.presenter.ActivityDispatcher

class ProfileActivityLoadDataAndBindListenersOnGroupItemClickClosure1x1x1 constructor(
        private val pair: Pair<String, String>,
        private val activity: ProfileActivity)
    : Task() {
    public override fun run() {
        val bindUrl: String = pair.second
        // Only http and https targets go on; anything else is logged and dropped.
        if (!bindUrl.startsWith("http://") && !bindUrl.startsWith("https://")) {
            Logger.error("mobile bind url is invalid")
            return
        }
        var jgAddr = ApiWrapper.getInstance().getServerAddr("jgapp")
        // An empty jgapp address ends the task with no navigation.
        if (jgAddr == "") {
            return
        }
        // drop a trailing slash before appending the path
        if (jgAddr.lastIndexOf("/") == jgAddr.length - 1 && jgAddr.length != 0) {
            jgAddr = jgAddr.substring(0, jgAddr.length - 1)
        }
        // Because the trailing slash was removed, the base and "/v3/api/jgapp/openurl" join with
        // one slash. The escaped dollar signs put the literal text $appVer$ into the query instead
        // of a Kotlin template.
        var redirect = String.format("%s/v3/api/jgapp/openurl?redirect=%s&devtype=mobile&appver=\$appVer\$", jgAddr, Utils.toURLEncoded(bindUrl))
        ActivityDispatcher.gotoWebWithStyle(activity.context, redirect, 0, null, false, true)
    }
}
