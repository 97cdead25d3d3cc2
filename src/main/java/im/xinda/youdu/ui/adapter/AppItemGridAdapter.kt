package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.AppInfo
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.sdk.loader.Thumbnail
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.sdk.utils.getColor
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.viewholders.AppItemViewHolder
import im.xinda.youdu.ui.helper.ItemTouchHelperAdapter
import im.xinda.youdu.ui.widget.AppItemView
import java.util.Collections

class AppItemGridAdapter(context: Context,
                       private var appInfos: List<AppInfo>?,
                       private var isEdit: Boolean)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener, View.OnLongClickListener, ItemTouchHelperAdapter {

    var onItemClickListener: im.xinda.youdu.ui.adapter.OnItemClickListener? = null
    var onItemLongClickListener: im.xinda.youdu.ui.adapter.OnItemLongClickListener? = null
    var onAppItemHelper: OnAppItemHelper? = null
    private val SPAN_COUNT: Int = 3
    private var context: Context? = null
    var isShowNew = true                // 显示 "NEW" 提示
    var itemWidth = 0

    init {
        this.context = context
    }

    fun setAppInfos(appInfos: List<AppInfo>?) {
        this.appInfos = appInfos
    }

    fun setEdit(edit: Boolean) {
        isEdit = edit
    }

    override fun getItemCount(): Int {
        val size = if (appInfos == null) 0 else appInfos!!.size
        return if (size % SPAN_COUNT != 0) {
            size + (SPAN_COUNT - size % SPAN_COUNT)
        } else {
            size
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = AppItemViewHolder.create(context!!)
        if (itemWidth > 0) {
            holder.view.setWidthAndHeight(itemWidth)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is AppItemViewHolder) {
            return
        }

        val group = holder.view
        val hasInfo = position >= 0 && position < appInfos!!.size
        if (!hasInfo) {
            group.visibility = View.GONE
            return
        }

        val appInfo = appInfos!![position]

        group.visibility = View.VISIBLE
        group.setTitle(appInfo.appName)
        group.setItemBackground(R.drawable.selector_none_white)
        group.tag = appInfo.appId

        if (isEdit) {
            group.setOpImageView(onAppItemHelper!!.getOpType(appInfo.appId))
        } else {
            group.setOpImageView(AppItemView.Type.None)
            val newAppIds = YDApiClient.getModelManager().collectionModel.newAppIds
            val unreadSize = onAppItemHelper!!.getUnreadSize(appInfo.appId)
            if (unreadSize == 0 && isShowNew && newAppIds.contains(appInfo.appId)) {
                group.setUnreadText("  NEW  ")
            } else {
                group.setUnreadSize(unreadSize)
            }
        }
        group.setOnClickListener(this)
        group.setOnLongClickListener(this)
        if (appInfo.appId == "ShortCutMore") {
            group.icon.setImageResource(R.drawable.a16000_075)
            val padding: Int = Utils.dip2px(context, 5F)
            group.icon.setPadding(padding, padding, padding, padding)
            group.text.setTextColor(getColor(R.color.text_gary))
            if (YDApiClient.getModelManager().collectionModel.hasNewApp()) {
                group.text.visibility = View.GONE
                group.newAddedTip.visibility = View.VISIBLE
            } else {
                group.text.visibility = View.VISIBLE
                group.newAddedTip.visibility = View.GONE
            }
            group.newAppIv.visibility = View.GONE
        } else {
            group.icon.setPadding(0, 0, 0, 0)
            group.text.setTextColor(getColor(R.color.black))
            ImageLoader.getInstance().loadAppSessionIcon(group.icon as Thumbnail?, appInfo.appId)
            group.text.visibility = View.VISIBLE
            group.newAddedTip.visibility = View.GONE
            group.newAppIv.visibility = View.GONE
        }
    }

    override fun onClick(v: View) {
        var appId: String? = v.tag as String?
        if (appId != null && onItemClickListener != null) {
            onItemClickListener!!.onItemClick(appId)
        }
    }

    override fun onLongClick(v: View): Boolean {
        var appId: String? = v.tag as String?
        if (appId != null && !isEdit && onItemLongClickListener != null) {
            onItemLongClickListener!!.onItemLongClick(appId)
        }
        return false
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (isEdit && fromPosition >= 0 && fromPosition < appInfos!!.size && toPosition >= 0 && toPosition < appInfos!!.size) {
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    Collections.swap(appInfos, i, i + 1)
                }
            } else {
                if (toPosition + 1 <= fromPosition) {
                    for (i in fromPosition downTo toPosition + 1) {
                        Collections.swap(appInfos, i, i - 1)
                    }
                }
            }
            notifyItemMoved(fromPosition, toPosition)
            return true
        }
        return false
    }

    override fun onItemDismiss(position: Int) {

    }

    interface OnAppItemHelper {
        fun getOpType(appId: String): AppItemView.Type

        fun getUnreadSize(appId: String): Int
    }
}
