/*
 * Lists a session's members and, after them, one button row built from item. View type 1 is that
 * button at the last position and type 0 is a member. getItemCount and getItemViewType both call
 * showBottomButton, so the count and the button's position always agree. setList only swaps the
 * reference, so the caller must notify the adapter before rows change.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.datastructure.tables.UserInfo
import im.xinda.youdu.sdk.item.UIPeopleInfo
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.sdk.loader.Thumbnail
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.activities.ReceiptStatusActivity
import im.xinda.youdu.ui.adapter.items.MiddleButtonItem
import im.xinda.youdu.ui.adapter.viewholders.MemberViewHolder
import im.xinda.youdu.ui.adapter.viewholders.MiddleButtonViewHolder
import im.xinda.youdu.ui.presenter.ActivityDispatcher

class SessionMemberAdapter(private val context: Context, private var list: List<UIPeopleInfo>?, private var item: MiddleButtonItem?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun setList(list: List<UIPeopleInfo>?) {
        this.list = list
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MemberViewHolder) {
            val info = list!![position]
            holder.nameTV.text = info.name
            holder.manageTV.visibility = View.GONE
            holder.jobTV.visibility = View.GONE
            ImageLoader.getInstance().loadHead(holder.headIV as Thumbnail, info.gid)
            holder.main.setOnClickListener { ActivityDispatcher.gotoUser(context, info.gid, ReceiptStatusActivity.AT_USER, 0L) }
            if (UserInfo.isOtherEnt(info.gid)) {
                holder.interTV.visibility = View.VISIBLE
                holder.interTV.text = " · " + info.entName
                // With a device width of 360, the first part is 360/360*15-15 = 0, so the limit is
                // 130 dp for an admin and 160 dp otherwise. A wider device raises the limit by 15
                // dp for each further 360.
                holder.nameTV.maxWidth = Utils.dip2px(context, Utils.getDeviceWidth(context) / 360 * 15f - 15f + if (info.isAdmin) 130f else 160f)
            } else {
                // Recycled rows may still hold the narrow limit from an other-enterprise member,
                // so the limit is reset here.
                holder.nameTV.maxWidth = Integer.MAX_VALUE
                holder.interTV.visibility = View.GONE
            }
        } else if (holder is MiddleButtonViewHolder) {
            holder.updateUI(item!!)
            if (item!!.clickable) {
                holder.ll.setOnClickListener {
                    item!!.onClickListener?.onClick(it)
                }
            } else {
                // Removes a listener left by an earlier bind, so a button that is not clickable
                // does nothing.
                holder.ll.setOnClickListener(null)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Example: 3 members plus the button give a count of 4, and position 3 is type 1.
        if (showBottomButton() && position == itemCount - 1) {
            return 1
        }
        return 0
    }

    override fun getItemCount(): Int {
        return (list?.size ?: 0) + if (showBottomButton()) 1 else 0
    }

    private fun showBottomButton(): Boolean {
        // The button is hidden while the member list is empty, so an empty list gives zero rows
        // even when item is set.
        return item != null && (list?.size ?: 0) > 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) MiddleButtonViewHolder.create(context, parent)
        else MemberViewHolder.create(context, parent)
    }
}
