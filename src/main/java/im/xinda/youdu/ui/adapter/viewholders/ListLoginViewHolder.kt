/*
 * Holds the views of one login row from list_group_login_view: the container, name text,
 * HeadPortraitView, state text and goIV image, all public so an adapter can fill them. Only view
 * lookups happen here. create inflates the layout against the parent without attaching it.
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

class ListLoginViewHolder(view: View) : RecyclerView.ViewHolder(view){

    companion object {
        fun create(context: Context, parent: ViewGroup): ListLoginViewHolder = ListLoginViewHolder(LayoutInflater.from(context).inflate(R.layout.list_group_login_view,parent,false))
    }

    val main: LinearLayout = view.findViewById(R.id.list_group_item_main_ll)
    val nameTV: TextView = view.findViewById(R.id.list_group_item_name_textview)
    val headIV: HeadPortraitView = view.findViewById(R.id.list_group_item_head_imageview)
    val stateTV: TextView = view.findViewById(R.id.list_group_item_state_textview)
    val goIV: ImageView = view.findViewById(R.id.list_group_item_go_imageview)

}
