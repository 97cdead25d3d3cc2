/*
 * Task that asks before leaving the app for a URL: it shows a confirm dialog naming the app, and
 * only an Allow tap hands url to an ACTION_VIEW intent.
 */
package im.xinda.youdu.ui.fragment

import android.content.Intent
import android.net.Uri
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.dialog.DialogButtonClick

class WorkFragmentYDWebViewClientShouldOverrideUrlLoadingClosure(fragment: WorkFragment,
    client: WorkFragment.YDWebViewClient, url: String?) : Task() {
    private val fragment: WorkFragment
    private val client: WorkFragment.YDWebViewClient
    private val url: String?
    public override fun run() {
        val dialogText: String = fragment.getString(R.string.fs_will_go_out_app, LanguageUtil.getAppName())
        val click: DialogButtonClick = object : DialogButtonClick {
            override fun onClick(buttonName: String) {
                // Reset on either button, before the label check, so the client's showingDialog
                // flag is false whenever this dialog closes through a button.
                client.showingDialog = false
                if (buttonName == fragment.getString(R.string.allow)) {
                    // If url is null or no activity handles the intent, the exception is only
                    // logged together with the url, and the dialog simply closes.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        fragment.startActivity(intent)
                    } catch (e: Exception) {
                        Logger.error(e.toString() + ",url:" + url)
                    }
                }
            }
        }
        fragment.showConfirmDialog(dialogText, click, fragment.getString(R.string.allow),
            fragment.getString(R.string.cancel))
    }

    init {
        this.fragment = fragment
        this.client = client
        this.url = url
    }
}
