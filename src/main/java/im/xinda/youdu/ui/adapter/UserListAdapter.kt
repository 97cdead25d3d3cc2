/*
 * Binds a nullable list of UISimpleUserInfo into DepartmentUserViewHolder rows, each showing a
 * head image, name, bracketed state and position, plus a checkbox icon when select mode is on.
 * Each row's root view carries its user object as its tag and shares this adapter as its click
 * listener. onClick reads that tag and reports the gid to onItemClickListener or, when no listener
 * is set, passes it to ActivityDispatcher.gotoUser.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.UISimpleUserInfo
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.sdk.loader.Thumbnail
import im.xinda.youdu.sdk.utils.UiUtils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.viewholders.DepartmentUserViewHolder
import im.xinda.youdu.ui.presenter.ActivityDispatcher

class UserListAdapter(private val context: Context, val list: ArrayList<UISimpleUserInfo>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    private var onItemClickListener: OnItemClickListener? = null
    private var selectMode = false
    private var selectedGids: List<Long>? = null
    private var fixedGids: List<Long>? = null
    var showBackground = false
    var hidePosition = false

    /**
     * A null list counts as zero rows, so onBindViewHolder's list!! calls are only reached when
     * the list exists.
     */
    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is DepartmentUserViewHolder)
            return
        holder.main!!.setBackgroundResource(if (showBackground) R.drawable.selector_white else R.drawable.selector_none_white)
        ImageLoader.getInstance().loadHead(holder.headIV as Thumbnail, list!![position].gid)
        holder.nameTV!!.text = list!![position].name
        val state = YDApiClient.getModelManager().stateModel.getUserSate(list!![position].gid)
        // An empty state leaves the text empty and the next line hides the view, while a state
        // such as "away" is shown as "[away]".
        holder.stateTV!!.text =if(state.isEmpty()) state else "[$state]"

        holder.stateTV!!.visibility = if (state.isEmpty()) View.GONE else View.VISIBLE
        holder.jobTV!!.text = if (hidePosition) "" else list!![position].position
        // One listener serves every row, and the tag set next is what tells the rows apart in
        // onClick.
        holder.main!!.setOnClickListener(this@UserListAdapter)
        holder.main!!.tag = list!![position]
        holder.checkbox!!.visibility = if (selectMode) View.VISIBLE else View.GONE
        if (selectMode) {
            val result = isSelected(list!![position].gid)
            val bitmap = when (result) {
                0 -> UiUtils.unselectedBitmap
                1 -> UiUtils.selectedBitmap
                2 -> UiUtils.fixedBitmap
                else -> UiUtils.fixedBitmap
            }

            holder.checkbox!!.setImageBitmap(bitmap)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return DepartmentUserViewHolder.create(context, parent)
    }


    override fun onClick(v: View) {
        val data = v.tag as UISimpleUserInfo
        if (onItemClickListener != null) {
            onItemClickListener!!.onItemClick(data.gid.toString())
        } else {
            ActivityDispatcher.gotoUser(context, data.gid, 3, 0)
        }
    }

    // 2 = fixed, 1 = selected, 0 = not selected
    fun isSelected(gid: Long): Int {
        // Fixed is checked before selected, so a gid that is in both lists returns 2 and binds
        // fixedBitmap. Both lists must be non-null whenever a row is bound in select mode.
        return if (fixedGids!!.contains(gid))
            2
        else if (selectedGids!!.contains(gid))
            1
        else
            0
    }
}
