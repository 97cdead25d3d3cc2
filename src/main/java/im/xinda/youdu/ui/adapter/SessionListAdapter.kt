/*
 * Shows sessions as icon-and-title rows, and each tap hands the session id to onItemClickListener
 * if one is set, or opens that chat otherwise. The id travels in the row's view tag, so the
 * adapter itself serves as the one click listener for every row. In selection mode each row shows
 * a checkbox whose image comes from fixSessionList first, then selectedSessionInfos. Only
 * setSelectedSessions rebinds the rows; changes to the other public properties show at the next
 * bind.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo
import im.xinda.youdu.sdk.item.UISimpleSessionInfo
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.sdk.loader.Thumbnail
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.viewholders.ImageTextViewHolder
import im.xinda.youdu.ui.presenter.ActivityDispatcher

class SessionListAdapter(private val context: Context, private var list: List<UISimpleSessionInfo>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * Rows are matched to this selection by sessionId alone, so a different object with the same
     * id still counts as selected.
     */
    private var selectedSessionInfos: List<UISimpleSessionInfo>? = null

    fun getList(): List<UISimpleSessionInfo>? {
        return list
    }

    override fun getItemCount(): Int {
        return list?.size?:0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is ImageTextViewHolder) {
            return
        }
        holder.main.setBackgroundResource(if (showBackground) R.drawable.selector_white else R.drawable.selector_none_white)
        ImageLoader.getInstance().loadSessionIcon(holder.imageView as Thumbnail, list!![position].sessionId)
        holder.textView.text = list!![position].title
        // The tag set on the next line is what onClick reads, so both must be set on every bind
        // for recycled rows to report the right session.
        holder.main.setOnClickListener(this)
        holder.main.tag = list!![position].sessionId
        holder.selectedIv.visibility = if (selectedMode) View.VISIBLE else View.GONE
        var enableSelectedInfo = selectedSessionInfos?.firstOrNull {
            list!![position].sessionId == it.sessionId
        }
        // A fixed session takes priority over selection: an id in both lists shows checkbox_ban,
        // not checkbox_click.
        if (fixSessionList?.firstOrNull {
                    list!![position].sessionId == it.sessionId
                } != null) {
            holder.selectedIv.setImageResource(R.drawable.checkbox_ban)
        } else if (enableSelectedInfo == null) {
            holder.selectedIv.setImageResource(R.drawable.checkbox)
        } else {
            holder.selectedIv.setImageResource(R.drawable.checkbox_click)
        }
        holder.showHighLight(SessionInfo.isInter(list!![position].type))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ImageTextViewHolder.create(context, parent)
    }

    /**
     * Sessions whose checkbox is locked. It is read only while binding, so a change here appears
     * after the next notify.
     */
    var fixSessionList: ArrayList<UISimpleSessionInfo>? = null


    override fun onClick(v: View) {
        // The cast relies on onBindViewHolder having stored the sessionId String as the tag.
        val sessionId = v.tag as String
        if (onItemClickListener != null) {
            onItemClickListener!!.onItemClick(sessionId)
        } else {
            ActivityDispatcher.gotoChat(context, sessionId)
        }
    }

    /**
     * Scans the list linearly by sessionId and returns false when the list is null or empty.
     */
    fun containSession(sessionId: String): Boolean {
        return list?.find {
            sessionId == it.sessionId
        } != null
    }

    var selectedMode = false
    var onItemClickListener: OnItemClickListener? = null
    var showBackground = false

    fun setSelectedSessions(sessionInfos: ArrayList<UISimpleSessionInfo>) {
        selectedSessionInfos = sessionInfos
        // Rebinds every row so all checkbox images follow the new selection.
        notifyDataSetChanged()
    }

}
