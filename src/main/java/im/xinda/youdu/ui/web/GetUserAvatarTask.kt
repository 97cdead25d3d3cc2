/*
 * A background task that turns a JSON list of gids into pairs of gid and base64 avatar image. It
 * reads each head bitmap from the avatar model's path, then posts the collected list to the main
 * executor. There, YDWebImpl delivers the list to the activity's current WebView.
 */
package im.xinda.youdu.ui.web

import com.alibaba.fastjson.JSON

import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.presenter.ImagePresenter

class GetUserAvatarTask(private val gIdJson: String?, private val webImpl: YDWebImpl) : Task() {

    override fun run() {
        Logger.debug("getUserAvatar")
        // gIdJson must be an object with a "gids" array.
        val gIdObj = JSON.parseObject(gIdJson)
        val list = ArrayList<Pair<String, String>>()
        val jsonArray = gIdObj.getJSONArray("gids")
        for (o in jsonArray.toList()) {
            val bitmap = ImagePresenter.getHeadBitmap(YDApiClient.getModelManager().avatarModel.getHeadPath(o.toString(), false, false), true)
            if (bitmap != null) {
                val base64Url = ImagePresenter.bitmap2StrInBase64(bitmap)
                list.add(Pair(o.toString(), base64Url))
            } else {
                // A gid with no bitmap still gets an entry with an empty string, so the result
                // lists every gid in input order.
                list.add(Pair(o.toString(), ""))
            }
        }
        // The WebView callback is posted to the main executor rather than run on the task's own
        // thread.
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                webImpl.onGetUserAvatarResult(webImpl.interactWebImplCall.getActivityCurrentWebView(), list)
            }
        })
    }
}
