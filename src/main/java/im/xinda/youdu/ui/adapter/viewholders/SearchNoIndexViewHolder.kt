/*
 * Supplies a RecyclerView holder wrapping a SearchNoIndexView built in code, with no layout params
 * set here.
 */
package im.xinda.youdu.ui.adapter.viewholders

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.ui.widget.SearchNoIndexView

class SearchNoIndexViewHolder(private val view: SearchNoIndexView) : RecyclerView.ViewHolder(view) {

    companion object {

        fun create(context: Context, parent: ViewGroup): SearchNoIndexViewHolder {

            return SearchNoIndexViewHolder(SearchNoIndexView(context))
        }
    }
}
