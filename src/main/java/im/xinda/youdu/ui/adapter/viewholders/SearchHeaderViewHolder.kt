/*
 * Supplies a RecyclerView holder that wraps a SearchHeaderView created in code and keeps it typed
 * as that view.
 */
package im.xinda.youdu.ui.adapter.viewholders

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.ui.widget.SearchHeaderView

class SearchHeaderViewHolder(val view: SearchHeaderView): RecyclerView.ViewHolder(view) {
    companion object {
        fun create(context: Context, parent: ViewGroup): SearchHeaderViewHolder {
            val view= SearchHeaderView(context)
            // Gives the code-built header full list width and a height that wraps its content.
            view.layoutParams= RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return SearchHeaderViewHolder(view)
        }
    }
}
