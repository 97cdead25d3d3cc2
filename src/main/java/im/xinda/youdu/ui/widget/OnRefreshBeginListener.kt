/*
 * Single callback signalling that a refresh has just started.
 */
package im.xinda.youdu.ui.widget

interface OnRefreshBeginListener {
    fun onRefreshBegin()
}
