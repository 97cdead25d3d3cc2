/*
 * Lists department names with their checkboxes hidden, and reports the position of a clicked row
 * to onItemClickListener as a string.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import im.xinda.youdu.sdk.item.UIDepartmentInfo
import im.xinda.youdu.ui.adapter.viewholders.DepartmentViewHolder

class DepartmentListAdapter(
    private val context: Context, var list: List<UIDepartmentInfo>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    var onItemClickListener: OnItemClickListener? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is DepartmentViewHolder) return
        holder.checkbox.visibility = View.GONE
        val title = holder.title
        // The non-null assertion holds because getItemCount returns 0 for a null list, so no row
        // is bound then.
        title.text = list!![position].name
        // onClick reads this tag back as an Int, so a click reports the position the row was last
        // bound at.
        holder.main.tag = position
        holder.main.setOnClickListener(this)
    }

    override fun getItemCount() = list?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return DepartmentViewHolder.create(
            context,
            parent
        )
    }

    override fun onClick(v: View?) = (v?.tag as Int).let { onItemClickListener?.onItemClick(it.toString()) ?: Unit }

}
