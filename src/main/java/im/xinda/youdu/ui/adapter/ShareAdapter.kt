/*
 * Lists share targets as session rows. A tap asks the ShareFragment to show its dialog with that
 * session's id and title. Sessions and titles are kept in two parallel lists, so the title at
 * index i belongs to the session at index i. init and addTop both keep those indexes aligned. Each
 * row also shows an indicator icon chosen from the session's state.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.sdk.loader.Thumbnail
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.viewholders.ImageTextViewHolder
import im.xinda.youdu.ui.fragment.ShareFragment

class ShareAdapter(private val context: Context, private val fragment: ShareFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Must stay index-aligned with titles: a removal or insertion in one needs the same change in
     * the other.
     */
    private var list: ArrayList<SessionInfo>? = null
    private var titles: ArrayList<String>? = null

    override fun getItemCount(): Int {
        return if (list != null) list!!.size else 0
    }

    /**
     * Stores the given lists as they are, and neither this method nor addTop notifies the adapter.
     */
    fun init(list: ArrayList<SessionInfo>?, titles: ArrayList<String>?) {
        this.list = list
        this.titles = titles
    }

    /**
     * Moves a session to index 0, or inserts it there if new. Any entry with the same sessionId is
     * removed from both lists first, so there is no duplicate. Example: sessions [A, B, C] with
     * addTop(B) become [B, A, C].
     */
    fun addTop(sessionInfo: SessionInfo, title: String) {
        if (this.list == null) this.list = ArrayList()
        if (this.titles == null) this.titles = ArrayList()
        for (i in list!!.indices) {
            if (list!![i].sessionId == sessionInfo.sessionId) {
                list!!.removeAt(i)
                titles!!.removeAt(i)
                break
            }
        }
        this.list!!.add(0, sessionInfo)
        this.titles!!.add(0, title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ImageTextViewHolder.create(context, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is ImageTextViewHolder) return
        holder.showHighLight(list!![position].isInter)
        holder.textView.text = titles!![position]
        ImageLoader.getInstance().loadSessionIcon(holder.imageView as Thumbnail, list!![position].sessionId)
        holder.main.setOnClickListener {
            // The position is read when the tap happens, from the lists as they stand at that
            // moment.
            val sessionId = list!![position].sessionId
            fragment.showDialog(sessionId, titles!![position])
        }
        // An active group talkie is checked first, so its icon overrides both the channel and chat
        // indicators.
        if (YDApiClient.getModelManager().groupTalkieModel.activeTalkies.containsKey(list!![position].sessionId)) {
            holder.indicator.visibility = View.VISIBLE
            holder.indicator.setImageResource(R.drawable.a_02_017)
        } else if (!list!![position].isChannel || list!![position].isChannelComment) {
            if (list!![position].isChannelComment) {
                holder.indicator.visibility = View.VISIBLE
                holder.indicator.setImageResource(R.drawable.a_02_044)
            } else {
                val otherGid = SessionInfo.getOtherGid(list!![position].sessionId)
                // When getOtherGid gives 0, no indicator is shown. Otherwise the icon shows the
                // other party's offline or online state.
                if (otherGid == null || otherGid != 0L) {
                    holder.indicator.visibility = View.VISIBLE
                    val isOffline = YDApiClient.getModelManager().stateModel.isOffline(
                        SessionInfo.getOtherGid(list!![position].sessionId)!!)
                    if (isOffline) holder.indicator.setImageResource(R.drawable.a_02_050)
                    else holder.indicator.setImageResource(R.drawable.a_02_049)
                } else {
                    holder.indicator.visibility = View.GONE
                }
            }
        } else {
            holder.indicator.visibility = View.VISIBLE
            holder.indicator.setImageResource(R.drawable.a_02_058)
        }
    }
}
