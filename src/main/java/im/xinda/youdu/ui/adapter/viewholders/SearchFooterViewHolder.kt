/*
 * Supplies a RecyclerView holder whose item view is a SearchFooterView built in code rather than
 * inflated from a layout file.
 */
package im.xinda.youdu.ui.adapter.viewholders

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.ui.widget.SearchFooterView

class SearchFooterViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    companion object {
        fun create(context: Context, parent: ViewGroup): SearchFooterViewHolder {
            val searchFooterView = SearchFooterView(context)
            // Set here because the view is not inflated into a parent, so it spans the list's
            // width and wraps its own height.
            searchFooterView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return SearchFooterViewHolder(searchFooterView)
        }
    }
}
