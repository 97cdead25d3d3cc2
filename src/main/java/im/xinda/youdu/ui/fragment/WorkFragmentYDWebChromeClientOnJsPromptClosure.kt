/*
 * Bridges a ConfirmDialog to a page's JavaScript prompt: OK confirms the prompt with the dialog's
 * text, and cancel cancels it.
 */
package im.xinda.youdu.ui.fragment

import com.tencent.smtt.export.external.interfaces.JsPromptResult
import im.xinda.youdu.ui.dialog.ConfirmDialog

class WorkFragmentYDWebChromeClientOnJsPromptClosure(result: JsPromptResult) : ConfirmDialog.OnItemClickListener {
    private val result: JsPromptResult

    override fun onOK(okText: String) {
        result.confirm(okText)
    }

    override fun onCancel() {
        result.cancel()
    }

    init {
        this.result = result
    }
}
