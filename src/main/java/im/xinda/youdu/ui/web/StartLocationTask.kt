/*
 * A task that asks the host to start watching location. It first reads an optional mock-detection
 * flag from the mode JSON.
 */
package im.xinda.youdu.ui.web

import com.alibaba.fastjson.JSONObject

import im.xinda.youdu.sdk.lib.task.Task

class StartLocationTask(private val modeObj: JSONObject, private val webImpl: YDWebImpl) : Task() {

    override fun run() {
        var detectMock = false
        // When the "mode" key is missing, mock detection stays off.
        if (modeObj.containsKey("mode")) {
            detectMock = modeObj.getBoolean("mode")
        }
        webImpl.interactWebImplCall.observerLocation(detectMock)
    }
}
