/*
 * Declares a list-row holder for announcements: the companion inflates the row layout into the
 * list's parent, and the constructor looks up the container, tag, title, content and arrow views
 * once, so an adapter can fill them on each bind without searching the layout again.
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

class AnnouncementViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    val main: LinearLayout = view.findViewById(R.id.list_announcement_item_main_ll)
    val tagTV: TextView = view.findViewById(R.id.list_announcement_tag_imageview)
    val titleTV: TextView = view.findViewById(R.id.list_announcement_title_textview)
    val contentTV: TextView = view.findViewById(R.id.list_announcement_content_textview)
    val goIV: ImageView = view.findViewById(R.id.list_announcement_go_imageview)

    companion object {
        // Passing false for attachToRoot lets RecyclerView attach the row itself, while parent
        // still supplies the layout params.
        fun create(context: Context, parent: ViewGroup): AnnouncementViewHolder {
            return AnnouncementViewHolder(LayoutInflater.from(context).inflate(R.layout.list_announcement_item, parent, false))
        }
    }
}
