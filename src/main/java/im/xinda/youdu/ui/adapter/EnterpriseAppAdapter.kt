/*
 * Feeds a grid of application pages to a RecyclerView, one AppGridInfo per row, each drawn by an
 * AppGridViewHolder. Click, long-click and float events from a holder are relayed to this
 * adapter's own listener fields. The shortcut list and the new flag are pushed into each holder
 * before it redraws.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import im.xinda.youdu.sdk.item.AppInfo
import im.xinda.youdu.ui.adapter.viewholders.AppGridViewHolder
import im.xinda.youdu.ui.item.AppGridInfo

class EnterpriseAppAdapter(
    private val context: Context,
    var appGridInfos: List<AppGridInfo>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var showNew = true
    var shortcutAppInfos: List<AppInfo>? = null
    var onItemClickListener: OnItemClickListener? = null
    var onItemFloatListener: OnItemFloatListener? = null
    var onItemLongClickListener: OnItemLongClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return AppGridViewHolder.create(context, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is AppGridViewHolder) return
        // The relays read the listener fields when an event happens, so listeners assigned after
        // binding still receive events. A null listener drops the event.
        holder.setOnItemClickListener { onItemClickListener?.onItemClick(it) }
        holder.onItemLongClickListener = (object : OnItemLongClickListener {
            override fun onItemLongClick(tag: String) = onItemLongClickListener?.onItemLongClick(tag) ?: Unit
        })
        holder.setOnItemFloatListener(object : OnItemFloatListener {
            override fun onItemFloat(end: Boolean) = onItemFloatListener?.onItemFloat(end) ?: Unit
        })
        holder.setShortcutAppInfos(shortcutAppInfos)
        holder.appGridInfo = appGridInfos!![position]
        holder.setShowNew(showNew)
        // Called last so the redraw sees the grid info, shortcuts and flag set above.
        holder.updateUI()
    }

    override fun getItemCount() = appGridInfos?.size ?: 0

    /**
     * Counts the apps across all pages and treats null appInfos as empty, so pages holding 3 and
     * null apps give 3.
     */
    fun totalSize(): Int {
        var size = 0
        appGridInfos?.let {
            if (it.isNotEmpty()) {
                it.forEach { size += it.appInfos?.size ?: 0 }
            }
        }
        return size
    }
}
