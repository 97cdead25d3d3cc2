/*
 * Callback the dialogs below invoke with a label naming the control pressed.
 */
package im.xinda.youdu.ui.dialog

interface DialogButtonClick {
    fun onClick(buttonName: String)
}
