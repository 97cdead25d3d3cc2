/*
 * Exposes a single Int through getLeft.
 */
package im.xinda.youdu.ui.adapter.base

interface OnItemDecoration {
    fun getLeft():Int
}
