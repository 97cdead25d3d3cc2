/*
 * Turns a dialog button click into a TaskCallback<Boolean>: the callback gets true only when the
 * pressed button's label equals the fragment's confirm string.
 */
package im.xinda.youdu.ui.fragment

import im.xinda.youdu.sdk.utils.TaskCallback
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.dialog.DialogButtonClick

/**
 * 权限确认对话框的回调，点击确认时返回 true
 */
class WorkFragmentCheckPermissionForUserDialogClosure(callback: TaskCallback<Boolean>,
    private val fragment: WorkFragment) :
    DialogButtonClick {
    private val callback: TaskCallback<Boolean>
    override fun onClick(buttonName: String) {
        callback.onFinished(buttonName == fragment.getString(R.string.confirm))
    }

    init {
        this.callback = callback
    }
}
