/*
 * Shows chat members in a list whose position 0 is always a header row, view type 0, with add,
 * remove and expand controls. Each later position p shows list[p - 1]. Header clicks come to this
 * adapter's onClick: add and remove go to MemberLayoutListener, and expand flips isClose. When
 * isClose or hideList is set, getItemCount shrinks the list to the header alone. The listener
 * decides whether the add and remove buttons are shown, and the public flags are read each time a
 * row is bound.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import im.xinda.youdu.sdk.datastructure.tables.UserInfo
import im.xinda.youdu.sdk.item.UIPeopleInfo
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.sdk.loader.Thumbnail
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.sdk.utils.getDrawable
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.viewholders.MemberHeaderViewHolder
import im.xinda.youdu.ui.adapter.viewholders.MemberViewHolder
import im.xinda.youdu.ui.presenter.ActivityDispatcher

class ChatMemberAdapter(private val context: Context, var list: List<UIPeopleInfo>?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * When false, the header's add and remove buttons stay visible but are disabled.
     */
    var enable:Boolean=true
    var hideList=false
    /**
     * Collapsed state, toggled only by the expand control in onClick.
     */
    var isClose = false
    var listener: MemberLayoutListener? = null
    /**
     * Hides both the expand control and the header divider line.
     */
    var hideExpand = false
    /**
     * Adds start margins to the header controls and to each member avatar.
     */
    var hasIndent:Boolean=false

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is MemberHeaderViewHolder) {

            // The listener must be set before the header binds, because this call is forced
            // non-null.
            if (listener?.canShowMemberLayout()!! && !isClose) {
                holder.lineView.visibility = View.VISIBLE
                holder.groupLl.visibility = View.VISIBLE
                holder.addMemberIV.visibility = if (listener!!.addable()) View.VISIBLE else View.GONE
                holder.removeMemberIV.visibility = if (listener!!.removable()) View.VISIBLE else View.GONE
            } else {
                holder.lineView.visibility = View.GONE
                holder.groupLl.visibility = View.GONE
            }
            holder.expandIV.setImageDrawable(getDrawable(if (isClose) R.drawable.a12303_003 else R.drawable.a12303_003_1))
            holder.addMemberIV.setOnClickListener(this)
            holder.removeMemberIV.setOnClickListener(this)
            holder.expandRl.setOnClickListener(this)
            holder.expandRl.visibility = if (hideExpand) View.GONE else View.VISIBLE
            // This overrides the lineView visibility set just above, so only hideExpand decides
            // whether the divider shows.
            holder.lineView.visibility = if(hideExpand) View.GONE else View.VISIBLE
            if(hasIndent){
                val lp = holder.groupLl.layoutParams as LinearLayout.LayoutParams
                lp.marginStart = Utils.dip2px(context,30F)
            }
            holder.addMemberIV.isEnabled = enable
            holder.removeMemberIV.isEnabled = enable
            // The layout's own title text is kept unless the listener returns a non-empty title.
            if (!StringUtils.isEmptyOrNull(listener?.getParticipantTitle())) {
                holder.tvParticipants.text = listener?.getParticipantTitle()
            }

        } else if (holder is MemberViewHolder) {
            // Minus one skips the header row at position 0.
            val info = list!![position - 1]

            holder.nameTV.text = info.name
            holder.manageTV.visibility = if (info.isAdmin) View.VISIBLE else View.GONE
            // The label is visible only for admins, and reads owner when the member is also the
            // initiator. An initiator who is not an admin shows no label.
            if(info.isInitiator){
                holder.manageTV.setText(R.string.group_owner)
            }else{
                holder.manageTV.setText(R.string.group_administrator)
            }

            val state = UIModel.getUserState(info.gid)
            // Example: state "Busy" with job "Engineer" gives "[Busy] Engineer", and an empty
            // state shows just "Engineer".
            holder.jobTV.text = if (StringUtils.isEmptyOrNull(state)) info.job else "[" + state + "] " + info.job

            ImageLoader.getInstance().loadHead(holder.headIV as Thumbnail, info.gid)

            holder.main.setOnClickListener {
                ActivityDispatcher.gotoUser(context, info.gid, 1, 0L)
            }

            if (UserInfo.isOtherEnt(info.gid)) {
                holder.interTV.visibility = View.VISIBLE
                holder.interTV.text = " · " + info.entName
                // Example: at a device width of 720, (720 / 360 - 1) * 15 = 15, so the cap is 145
                // dp for admins and 175 dp for others. At 1080 the added amount is 30.
                holder.nameTV.maxWidth = Utils.dip2px(context, (if (info.isAdmin) 130F else 160F) + (Utils.getDeviceWidth(context)/360-1)*15)

            } else {
                // The width cap is removed because a recycled holder may still carry a cap from a
                // member of another enterprise.
                holder.nameTV.maxWidth = Integer.MAX_VALUE
                holder.interTV.visibility = View.GONE
            }

            if(hasIndent){
                val lp = holder.headIV.layoutParams as LinearLayout.LayoutParams
                // This is 38 dp.
                lp.marginStart = Utils.dip2px(context,62F - 24F)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.group_member_add_imageview -> listener?.onAddMember()
            R.id.group_member_remove_imageview -> listener?.onRemoveMember()
            R.id.people_expand_rl -> {
                isClose = !isClose
                // The item count changes with isClose, so the whole list is refreshed.
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        // The header is always counted. Collapsed, hidden or null lists give 1, and otherwise the
        // count is list size plus 1.
        return if (isClose|| hideList) {
            1
        } else if (list == null) {
            1
        } else {
            list!!.size + 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            MemberHeaderViewHolder.create(context, parent)
        } else
            MemberViewHolder.create(context, parent)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else 1
    }

    /**
     * Supplied by the host screen. It decides whether the header controls show and handles add and
     * remove requests.
     */
    interface MemberLayoutListener {
        fun canShowMemberLayout(): Boolean
        fun onAddMember()
        fun onRemoveMember()
        fun addable(): Boolean
        fun removable(): Boolean
        fun getParticipantTitle(): String?
    }
}
