/*
 * Callback pair for a view being expanded or closed, each returning a Boolean.
 */
package im.xinda.youdu.ui.adapter.base

import android.view.View

interface OnExpandListener {

    fun onExpand(view: View): Boolean

    fun onClose(view: View): Boolean

}
