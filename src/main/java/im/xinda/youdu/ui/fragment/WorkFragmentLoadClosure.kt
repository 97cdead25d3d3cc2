/*
 * Resolves a URL's tags through YDOtherModel.autoReplaceTag on the running thread, then posts to
 * the main executor to either load the result or show the error view.
 */
package im.xinda.youdu.ui.fragment

import android.util.Pair
import android.view.View
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.model.YDOtherModel
import im.xinda.youdu.ui.R

class WorkFragmentLoadClosure(url: String?, fragment: WorkFragment) : Task() {
    private val url: String?
    private val fragment: WorkFragment
    public override fun run() {
        val pair: Pair<Int, String?> = YDOtherModel.autoReplaceTag(url)
        TaskManager.getMainExecutor().post(object : Task() {
            public override fun run() {
                // A first value of 0 loads pair.second; any other value, e.g. 3, is written into
                // the error label and the error view is shown.
                if (null != pair.first && pair.first == 0) {
                    fragment.loadUrl(pair.second)
                } else {
                    fragment.errorCode!!.setText(fragment.getString(R.string.fs_error_code,
                        pair.first.toString() + ""))
                    fragment.errorView!!.setVisibility(View.VISIBLE)
                }
            }
        })
    }

    init {
        this.url = url
        this.fragment = fragment
    }
}
