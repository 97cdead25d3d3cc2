/*
 * Holds the views of one file row inflated from list_group_file_item. The name, size, icon and
 * delete views are public so an adapter can fill them, while the row container is kept private. No
 * binding happens here. create inflates against the parent without attaching it, and RecyclerView
 * attaches the row later.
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

class ListFileViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        fun create(context: Context, parent: ViewGroup): ListFileViewHolder =
                ListFileViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.list_group_file_item, parent, false))
    }


    private val main: LinearLayout = view.findViewById(R.id.list_group_file_item_ll)
    val tagTV: TextView = view.findViewById(R.id.list_group_file_name_tv)
    val sizeTV: TextView = view.findViewById(R.id.list_group_file_size_tv)
    val icon: ImageView = view.findViewById(R.id.list_group_file_icon)
    val delTV: TextView = view.findViewById(R.id.list_group_file_delete_tv)




}
