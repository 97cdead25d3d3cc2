/*
 * Holds the views of one search result row so an adapter can fill them in without looking them up
 * again on each bind. The fields are public because the holder sets no data itself; the adapter
 * writes the avatar, title, content, inter text, checkbox state and time straight into them.
 */
package im.xinda.youdu.ui.adapter.viewholders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.widget.HeadPortraitView

class SearchItemViewHolder(val main: View) : RecyclerView.ViewHolder(main) {


    val headIV: HeadPortraitView = main.findViewById(R.id.search_item_head)
    val titleTV: TextView = main.findViewById(R.id.search_item_title_textview)
    val contentTV: TextView = main.findViewById(R.id.search_item_content_textview)
    val interTV: TextView = main.findViewById(R.id.search_item_inter_textview)
    val checkbox: ImageView = main.findViewById(R.id.search_item_checkbox)

    val search: LinearLayout = main.findViewById(R.id.search_lin)
    val timeTv: TextView = main.findViewById(R.id.time)

    companion object {
        fun create(context: Context, parent: ViewGroup): SearchItemViewHolder {
            // Inflated against the parent with attach false, so layout params come from the parent
            // while the RecyclerView itself adds the view.
            val view = LayoutInflater.from(context).inflate(R.layout.search_item_layout, parent, false)
            return SearchItemViewHolder(view)
        }
    }
}
