/*
 * Shows a fixed header view at position 0, followed by one removable tag for each UISmsUserInfo.
 * The item count is therefore the list size plus one, and each data index is its position minus
 * one. Tapping a tag's close icon sends that entry's key string to onItemClickListener.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import im.xinda.youdu.sdk.item.UISmsUserInfo
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.viewholders.FixViewHolder
import im.xinda.youdu.ui.adapter.viewholders.TextTagViewHolder

class UserTagAdapter(private val context: Context, private val datas: List<UISmsUserInfo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    var onItemClickListener: OnItemClickListener? = null

    override fun getItemCount(): Int {
        // An empty list still yields one item, the header.
        return datas.size+1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TextTagViewHolder) {
            holder.textTV!!.text = datas[position-1].name
            // The key stored here is read back as a String in onClick, and a tap does nothing when
            // no listener is set.
            holder.closeIV!!.tag = datas[position-1].getKey()
            holder.closeIV!!.setOnClickListener(this)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            val view = LayoutInflater.from(context).inflate(R.layout.single_textview_sms, parent, false)
            FixViewHolder(view)
        } else {
            TextTagViewHolder.create(context, parent)
        }
    }

    override fun onClick(v: View?) {
        if (onItemClickListener != null) {
            val key = v?.tag as String
            onItemClickListener!!.onItemClick(key)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            0
        } else {
            1
        }
    }
}
