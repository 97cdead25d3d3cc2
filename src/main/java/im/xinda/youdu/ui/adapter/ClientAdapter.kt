/*
 * Shows one row per online client session in a RecyclerView, choosing an icon and label from each
 * item's client type. Each bound row carries its device id as a view tag. A shared click handler
 * maps that id back to the row's current index and reports it to onItemClickListener as a string.
 * Because the lookup happens at click time, the reported index follows whatever items holds then.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import im.xinda.youdu.sdk.item.ClientItem
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.viewholders.ClientViewHolder

class ClientAdapter(
    private val context: Context, var items: List<ClientItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    var onItemClickListener: OnItemClickListener? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ClientViewHolder.create(context, parent)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is ClientViewHolder) return

        // icon and label by client platform type
        val pair = when (items[position].clienType) {
            0 -> {
                Pair(R.drawable.a12000_006_2, R.string.windows_online)
            }
            2 -> {
                Pair(R.drawable.a12000_061_2, R.string.ipad_online)
            }
            8 -> {
                Pair(R.drawable.a12000_013_2, R.string.rtx_online)
            }
            5 -> {
                Pair(R.drawable.a12000_014_2, R.string.mac_online)
            }
            6 -> {
                Pair(R.drawable.a12000_007_2, R.string.web_online)
            }
            else -> {
                Pair(
                    R.drawable.a12000_006_2,
                    R.string.unknown_device_online
                )
            }
        }

        holder.iconIV.setImageResource(pair.first)
        holder.textTV.text = LanguageUtil.getString(pair.second)
        // The device id is stored instead of the position, so a click can find the row again by
        // searching items.
        holder.ll.tag = items[position].deviceId
        holder.ll.setOnClickListener(this)
    }

    /**
     * A null tag or an id no longer in items gives -1, and nothing is reported.
     */
    override fun onClick(v: View) = findPosition(v.tag as String?).let { itemId ->
        if (itemId == -1) {
            return@let
        } else {
            onItemClickListener?.onItemClick(itemId.toString()) ?: Unit
        }
    }

    private fun findPosition(deviceId: String?): Int {
        if (deviceId != null) {
            items.indices.forEach { index ->
                if (deviceId == items[index].deviceId) {
                    return index
                }
            }
        }
        return -1
    }
}
