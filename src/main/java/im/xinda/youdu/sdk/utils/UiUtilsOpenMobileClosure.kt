/*
 * Handles the confirm button of a contact confirmation dialog. It builds one message from the
 * dialog's QQ, mobile and email values, formatting each with its own string and skipping empty
 * ones. It then sends the message through the assistant model, and sends nothing if all three
 * values are empty.
 */
package im.xinda.youdu.sdk.utils

import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.dialog.ContactConfirmDialog
import im.xinda.youdu.ui.dialog.DialogButtonClick

class UiUtilsOpenMobileClosure(private val dialog: ContactConfirmDialog) : DialogButtonClick {
    override fun onClick(buttonName: String) {
        if (buttonName == getString(R.string.determine)) {
            val sb = StringBuilder()
            with(sb) {
                if (!StringUtils.isEmptyOrNull(dialog.qq)) {
                    append(getString(R.string.fs_qq_number, dialog.qq))
                }
                if (!StringUtils.isEmptyOrNull(dialog.mobile)) {
                    // A newline goes only between entries. With only a mobile and an email, the
                    // message is exactly two lines, with no leading blank line.
                    if (length > 0) {
                        append('\n')
                    }
                    append(getString(R.string.fs_phone_num_is, dialog.mobile))
                }
                if (!StringUtils.isEmptyOrNull(dialog.email)) {
                    if (length > 0) {
                        append('\n')
                    }
                    append(getString(R.string.fs_email_address, dialog.email))
                }
            }
            if (sb.length > 0) {
                YDApiClient.getModelManager().assistantModel.sendText(sb.toString())
            }
        }
    }
}
