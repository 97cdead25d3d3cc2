/*
 * Task that hands a page's download (url, user agent, file name) to ActivityDispatcher.gotoWebFile
 * with the fragment's context; all three values may be null and are passed unchanged.
 */
package im.xinda.youdu.ui.fragment

import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.ui.presenter.ActivityDispatcher

class WorkFragmentYDWebViewDownLoadListenerOnDownloadStartClosure(fragment: WorkFragment, url: String?,
    userAgent: String?, fileName: String?) : Task() {
    private val fragment: WorkFragment
    private val url: String?
    private val userAgent: String?
    private val fileName: String?
    protected override fun run() {
        ActivityDispatcher.gotoWebFile(fragment.getContext(), url, userAgent, fileName)
    }

    init {
        this.fragment = fragment
        this.url = url
        this.userAgent = userAgent
        this.fileName = fileName
    }
}
