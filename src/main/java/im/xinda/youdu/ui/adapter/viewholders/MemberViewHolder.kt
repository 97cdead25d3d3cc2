/*
 * Holds the views of one member row inflated from chat_people_item. It resolves the portrait, the
 * name, job, manage and inter labels, and the enclosing layout once, so binding code reuses them
 * across recycles.
 */
package im.xinda.youdu.ui.adapter.viewholders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.widget.HeadPortraitView

class MemberViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The layout does not check these casts at compile time. A renamed id or a changed view type
     * fails here with an exception when the holder is created.
     */
    val headIV = itemView.findViewById(R.id.people_head_imageview) as HeadPortraitView
    val jobTV = itemView.findViewById(R.id.people_job_textview) as TextView
    val manageTV = itemView.findViewById(R.id.people_manage_textview)as TextView
    val nameTV = itemView.findViewById(R.id.people_name_textview)as TextView
    val interTV = itemView.findViewById(R.id.people_inter_textview)as TextView
    val main = itemView.findViewById(R.id.people_ll)as LinearLayout

    companion object {
        fun create(context: Context, parent: ViewGroup): MemberViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.chat_people_item, parent, false)
            return MemberViewHolder(view)
        }
    }
}
