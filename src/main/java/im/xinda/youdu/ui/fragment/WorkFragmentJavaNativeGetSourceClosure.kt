/*
 * Decides from a loaded page's source whether the fragment's error view shows, filling its
 * error-code label from fragment.code when a flagged load failure meets an error-looking body.
 */
package im.xinda.youdu.ui.fragment

import android.view.View
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.ui.R

/**
 * Java层拿到网页源码
 */
class WorkFragmentJavaNativeGetSourceClosure(fragment: WorkFragment, body: String) : Task() {
    private val body: String
    private val fragment: WorkFragment
    public override fun run() {
        if (!fragment.activity!!.isFinishing && fragment.errorView != null) {
            // && binds tighter than ||, so the 500-character limit applies only to the disconnect
            // marker; an empty body or the error image counts at any length, and nothing shows
            // unless loadFailure is set.
            if (fragment.loadFailure && (StringUtils.isEmptyOrNull(body) || body.contains(
                            "file:///android_asset/webkit/android-weberror.png") || body.length < 500 && body.contains(
                            "net::ERR_INTERNET_DISCONNECTED"))) {
                fragment.errorCode!!.setText(String.format(fragment.getString(R.string.fs_error_code),
                        fragment.code.toString() + ""))
                fragment.errorView!!.setVisibility(View.VISIBLE)
                Logger.info("调用：" + String.format(fragment.getString(R.string.fs_error_code),
                        fragment.code.toString() + ""))
            } else {
                fragment.errorView!!.setVisibility(View.GONE)
            }
        }
    }

    init {
        this.fragment = fragment
        this.body = body
    }
}
