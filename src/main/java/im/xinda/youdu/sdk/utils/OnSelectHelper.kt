/*
 * Lets callers ask whether an item is selected and whether it may be selected.
 */
package im.xinda.youdu.sdk.utils

interface OnSelectHelper {
    fun isSelected(any: Any): Boolean

    fun canSelect(any: Any): Boolean
}
