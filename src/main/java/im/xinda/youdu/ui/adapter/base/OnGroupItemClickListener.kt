/*
 * Click callback reporting the clicked view with its row and position.
 */
package im.xinda.youdu.ui.adapter.base

import android.view.View

interface OnGroupItemClickListener {
    fun onGroupItemClick(view: View, row: Int, position: Int)
}
