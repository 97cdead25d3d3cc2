/*
 * Wraps another adapter under a single clickable header row and shows the inner rows only while
 * expand is true. Position 0 is always the header. Every later position is shifted down by one
 * before it is handed to the inner adapter for view type, creation and binding. An observer on the
 * inner adapter turns its notifyDataSetChanged into a full refresh of this adapter.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import im.xinda.youdu.sdk.utils.getDrawable
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.base.OnExpandListener
import im.xinda.youdu.ui.adapter.viewholders.ExpandHeaderViewHolder

class ExpandGroupAdapter(
    private val context: Context,
    var title: String,
    adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var tag: Any? = null
    var onExpandListener: OnExpandListener? = null
    var expand = false
    companion object {
        /**
         * Inner adapters must not use 998 as a view type, or their rows would be created as
         * headers.
         */
        private const val HEADER_VIEW_TYPE: Int = 998
    }

    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            notifyDataSetChanged()
        }
    }

    var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
        set(value) {
            field = value
            value?.let {
                // Observable registration throws if the observer is already registered, so the
                // observer is first removed from an adapter that has observers. The exception
                // thrown when it was not registered is swallowed.
                if (it.hasObservers()) {
                    try {
                        field?.unregisterAdapterDataObserver(adapterDataObserver)
                    } catch (e: Exception) {
                    }
                }
            }
            field?.registerAdapterDataObserver(adapterDataObserver)
        }

    init {
        this.adapter = adapter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            HEADER_VIEW_TYPE -> ExpandHeaderViewHolder.create(context, parent)
            else -> adapter!!.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ExpandHeaderViewHolder -> {
                holder.textView.text = title
                holder.imageView.setImageDrawable(
                    getDrawable(
                        if (expand) R.drawable.a14000_004 else R.drawable.a14000_003
                    )
                )
                // A listener returning false vetoes the toggle. With no listener, the header
                // always toggles and the whole list refreshes.
                holder.main.setOnClickListener { view ->
                    val notify = if (expand) {
                        onExpandListener?.onClose(view) ?: true
                    } else {
                        onExpandListener?.onExpand(view) ?: true
                    }
                    if (notify) {
                        expand = !expand
                        notifyDataSetChanged()
                    }
                }
            }
            else -> adapter?.onBindViewHolder(holder, position - 1)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> HEADER_VIEW_TYPE
            else -> adapter?.getItemViewType(position - 1) ?: HEADER_VIEW_TYPE
        }
    }

    /**
     * Collapsed, it shows 1 row. Expanded over an inner adapter of 4, it shows 5.
     */
    override fun getItemCount(): Int {
        val total = 1
        return if (expand) {
            total + (adapter?.itemCount ?: 0)
        } else {
            total
        }
    }

}
