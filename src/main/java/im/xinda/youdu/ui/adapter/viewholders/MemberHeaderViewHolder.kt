/*
 * Holds the header row of a chat member list, inflated from header_chat_member. It exposes an
 * expand toggle, a member container, add and remove member icons, a divider and a participants
 * label. Its lookups use itemView, which is the view passed to the constructor.
 */
package im.xinda.youdu.ui.adapter.viewholders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.ui.R

class MemberHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val expandRl: RelativeLayout = itemView.findViewById(R.id.people_expand_rl)
    val expandIV: ImageView = itemView.findViewById(R.id.people_expand_imageview)
    val groupLl: LinearLayout = itemView.findViewById(R.id.group_member_ll)
    val lineView: View = itemView.findViewById(R.id.add_member_line)
    val addMemberIV: ImageView = itemView.findViewById(R.id.group_member_add_imageview)
    val removeMemberIV: ImageView = itemView.findViewById(R.id.group_member_remove_imageview)
    val tvParticipants: TextView = itemView.findViewById(R.id.tv_participants)
    companion object {
        fun create(context: Context, parent: ViewGroup): MemberHeaderViewHolder {
            // Inflating with the parent but with attachToRoot false gives the row the parent's
            // layout params, while leaving RecyclerView to attach the row itself.
            val view = LayoutInflater.from(context).inflate(R.layout.header_chat_member, parent, false)
            return MemberHeaderViewHolder(view)
        }
    }
}
