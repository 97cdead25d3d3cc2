/*
 * Holds the views of one generic list row inflated from list_group_item_view, looked up once so
 * binding code can set them directly. An adapter builds it through create and then fills or hides
 * the icon, tag, unread and new badges, text, switch and arrow for each item.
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
import im.xinda.youdu.ui.widget.SwitchView

class ListTextViewHolder(view: View):RecyclerView.ViewHolder(view){


    /**
     * Every lookup runs once, in the constructor. A missing id, or a view of another type, makes
     * the cast throw here rather than during binding.
     */
    val main = view.findViewById(R.id.list_group_item_main_ll) as LinearLayout
    val iconIV = view.findViewById(R.id.list_group_item_icon_imageview) as ImageView
    val tagTV = view.findViewById(R.id.list_group_item_tag_textview) as TextView

    val unreadTV = view.findViewById(R.id.list_group_item_unread_textview)as TextView
    val newTV = view.findViewById(R.id.list_group_item_new_textview)as TextView

    val textTV = view.findViewById(R.id.list_group_item_text_textview)as TextView

    val switchIB = view.findViewById(R.id.list_group_item_switch_imagebutton)as SwitchView
    val goIV = view.findViewById(R.id.list_group_item_go_imageview)as ImageView

    companion object {
        fun create(context: Context, parent: ViewGroup): ListTextViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.list_group_item_view, parent, false)
            return ListTextViewHolder(view)
        }
    }


}
