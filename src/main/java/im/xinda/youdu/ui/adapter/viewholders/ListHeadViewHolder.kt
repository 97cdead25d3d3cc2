/*
 * Holds the views of one head row from list_group_head_view: the row container, a tag text, a
 * HeadPortraitView and the image view goIV. All are public so an adapter can bind them. create
 * inflates with attachToRoot set to false, which leaves RecyclerView to attach the row itself.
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

class ListHeadViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        fun create(context: Context, parent: ViewGroup): ListHeadViewHolder =
                ListHeadViewHolder(LayoutInflater.from(context).inflate(R.layout.list_group_head_view, parent, false))
    }

    val main: LinearLayout = view.findViewById(R.id.list_group_item_main_ll)
    val tagTV: TextView = view.findViewById(R.id.list_group_item_tag_textview)
    val headIV: HeadPortraitView = view.findViewById(R.id.list_group_item_headview)
    val goIV: ImageView = view.findViewById(R.id.list_group_item_go_imageview)

}
