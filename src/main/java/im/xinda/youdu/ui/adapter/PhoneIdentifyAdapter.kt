/*
 * A RecyclerView adapter that lists name and optional department pairs, one row each, using
 * PhoneIdentifyItemViewHolder. The department text is hidden when its value is null.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.ui.adapter.viewholders.PhoneIdentifyItemViewHolder

class PhoneIdentifyAdapter(private val context: Context, private val datas: List<Pair<String, String?>>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is PhoneIdentifyItemViewHolder)
            return

        holder.nameTV.text = datas[position].first
        holder.departmentTV.visibility = if (datas[position].second == null) View.GONE else View.VISIBLE
        holder.departmentTV.text = datas[position].second
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PhoneIdentifyItemViewHolder.create(context, parent)
    }

    override fun getItemCount(): Int {
        // At most two rows are shown. With five entries only the first two appear, and with zero
        // or one entry the count equals the list size.
        return Math.min(2, datas.size)
    }
}
