/*
 * Lets a group supply its own header view, footer view and adapter; each defaults to null.
 */
package im.xinda.youdu.ui.adapter.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class GroupHelper {
    open val headerView: View?
        get() = null

    open val footerView: View?
        get() = null

    open val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?
        get() = null
}
