package im.xinda.youdu.ui.adapter.viewholders

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.AppInfo
import im.xinda.youdu.sdk.item.AppNotice
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.adapter.AppItemGridAdapter
import im.xinda.youdu.ui.adapter.OnItemClickListener
import im.xinda.youdu.ui.adapter.OnItemFloatListener
import im.xinda.youdu.ui.adapter.OnItemLongClickListener
import im.xinda.youdu.ui.decorations.GridDecoration
import im.xinda.youdu.ui.decorations.GridTouchHelperCallback
import im.xinda.youdu.ui.item.AppGridInfo
import im.xinda.youdu.ui.widget.AppItemView

/**
 * The item view of this holder is the inner RecyclerView itself, which lays the apps out in
 * SPAN_COUNT columns.
 */
class AppGridViewHolder(private val appGridRV: RecyclerView) : RecyclerView.ViewHolder(appGridRV) {
    private val SPAN_COUNT = 3

    private var itemWidth: Int = 0

    private var showNew: Boolean = true
    var adapter: AppItemGridAdapter? = null
        private set
    /**
     * Must be assigned before updateUI, or reading it throws UninitializedPropertyAccessException.
     */
    lateinit var appGridInfo: AppGridInfo
    private var callback: GridTouchHelperCallback? = null

    private var shortcutAppInfos: List<AppInfo>? = null

    var appNotice: List<AppNotice>? = null
        private set

    private var onItemClickListener:OnItemClickListener?=null
    private var onItemFloatListener:OnItemFloatListener?=null
    var onItemLongClickListener:OnItemLongClickListener?=null

    init {
        appGridRV.layoutManager = androidx.recyclerview.widget.GridLayoutManager(appGridRV.context, SPAN_COUNT)
        appGridRV.setHasFixedSize(true)
        // -0x1 is 0xFFFFFFFF, opaque white.
        appGridRV.setBackgroundColor(-0x1)
        appGridRV.addItemDecoration(GridDecoration())

        // Screen width minus (SPAN_COUNT - 1) dp, shared by the columns with integer division.
        // E.g. 1080 px at density 3: (1080 - 6) / 3 = 358 px.
        itemWidth = (Utils.getDeviceWidth(appGridRV.context) - Utils.dip2px(appGridRV.context, (SPAN_COUNT - 1) * 1.0f)) / SPAN_COUNT
    }

    fun setShowNew(showNew: Boolean) {
        this.showNew = showNew
    }

    fun setShortcutAppInfos(shortcutAppInfos: List<AppInfo>?) {
        this.shortcutAppInfos = shortcutAppInfos
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        this.onItemClickListener = onItemClickListener
    }

    fun setOnItemFloatListener(onItemFloatListener: OnItemFloatListener?) {
        this.onItemFloatListener = onItemFloatListener
    }

    fun updateUI() {
        // The adapter is built on the first call only. showNew, the drag helper and itemWidth are
        // fixed here, so set them before the first updateUI.
        if (adapter == null) {
            adapter = AppItemGridAdapter(appGridRV.context, null, false)
            adapter!!.onAppItemHelper = object : AppItemGridAdapter.OnAppItemHelper {
                override fun getUnreadSize(appId: String): Int {
                    // Unread badges are hidden while editing.
                    return if (appGridInfo.edit) 0 else UIModel.getAppUnreadSizeBy(appNotice, appId)
                }

                // In edit mode the common grid offers Remove and other grids offer Add.
                override fun getOpType(appId: String): AppItemView.Type {
                    return if (appGridInfo.edit) {
                        if (appGridInfo.common)
                            AppItemView.Type.Remove
                        else
                            AppItemView.Type.Add
                    } else AppItemView.Type.None
                }
            }
            // The listener field is read at click time, so a listener set later still receives
            // clicks.
            adapter!!.onItemClickListener = OnItemClickListener { s: String ->
                onItemClickListener?.onItemClick(s)
            }
            adapter!!.isShowNew = showNew
            adapter!!.onItemLongClickListener = object : OnItemLongClickListener{
                override fun onItemLongClick(tag: String) {
                    onItemLongClickListener?.onItemLongClick(tag)
                }
            }

            appGridRV.adapter = adapter
            adapter?.itemWidth = itemWidth// 设置adapter初始化itemView宽高

            // Drag is attached only if appGridInfo.common is true when the adapter is first built.
            if (appGridInfo.common) {// 如果是常用应用，打开拖拽功能
                callback = GridTouchHelperCallback(adapter!!)
                ItemTouchHelper(callback!!).attachToRecyclerView(appGridRV)
            }
        }
            // callback is null for non-common grids, so these calls do nothing there. Drag by long
            // press is enabled only while editing.
            callback?.setLongPressDragEnable(appGridInfo.edit)
            callback?.setOnItemFloatListener(onItemFloatListener)
            callback?.updateFloatViewHolder(appGridRV.context)

        // Notices are refreshed only outside edit mode. While editing, the old list is kept and
        // unread counts are forced to 0.
        if (!appGridInfo.edit) {
            appNotice = YDApiClient.modelManager.collectionModel.appNoticeCopy
        }
        adapter!!.setEdit(appGridInfo.edit)
        adapter!!.setAppInfos(appGridInfo.appInfos)
        val itemsCount = adapter!!.itemCount
        val layoutParams = appGridRV.layoutParams as RecyclerView.LayoutParams
        val n = itemsCount / appGridInfo.spanCount
        val n1 = itemsCount % appGridInfo.spanCount
        // -2 is WRAP_CONTENT, so the grid grows with its row count.
        layoutParams.height = -2
        appGridRV.layoutParams = layoutParams
        adapter?.notifyDataSetChanged()
        // A second full refresh runs 2000 ms later on the main executor. Every updateUI call
        // schedules one more.
        TaskManager.getMainExecutor().postDelayed(object : Task() {

            override fun run() {
                adapter!!.notifyDataSetChanged()
            }
        }, 2000)
    }

    companion object {

        fun create(context: Context, parent: ViewGroup): AppGridViewHolder {

            // Built in code rather than inflated. The wrap-content height lets the grid size
            // itself to its rows.
            val recyclerView = RecyclerView(context)
            recyclerView.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)

            return AppGridViewHolder(recyclerView)
        }
    }
}
