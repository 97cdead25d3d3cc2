/*
 * Runs a pending URL through YDOtherModel.autoReplaceTag. Then, on the main executor, it loads the
 * result into the fragment's web view, or initialises the fragment with it when there is no web
 * view yet.
 */
package im.xinda.youdu.ui.fragment

import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.model.YDOtherModel

import java.util.concurrent.atomic.AtomicReference

/**
 * Description 替换URL标签中的字符串
 */

class WorkFragmentOnHtmlChangeClosure(
        private val newUrl: AtomicReference<String?>,
        private val fragment: WorkFragment
) : Task() {
    public override fun run() {
        // The reference is read once, when this task runs, so it uses whatever value was set
        // before that moment.
        val pair = YDOtherModel.autoReplaceTag(newUrl.get())
        // 加载新的Url
        TaskManager.getMainExecutor().post(object : Task() {
            public override fun run() {
                // Only a first value of exactly 0 leads to a load; null or any other code leaves
                // the page as it is.
                if (pair.first != null && pair.first == 0) {
                    if (fragment.currentWebView != null) {
                        fragment.currentWebView!!.loadUrl(pair.second)
                    } else {
                        fragment.init(pair.second)
                    }
                    Logger.info("h5 url is " + pair.second)
                }
            }
        })
    }
}
