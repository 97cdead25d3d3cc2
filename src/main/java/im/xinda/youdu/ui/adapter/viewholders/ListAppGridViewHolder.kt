/*
 * Shows several app grids stacked in one vertical RecyclerView, which is also this holder's own
 * item view. Each grid has its own EnterpriseAppAdapter, and a ListGroupAdapter joins them as
 * groups. Callers set the three app lists and the edit flag, then call updateUI, which rebuilds
 * each grid and the group list and redraws everything. Clicks and long clicks from all three inner
 * adapters, and float events from the shortcut adapter, pass through this holder to its own
 * optional listeners.
 */
package im.xinda.youdu.ui.adapter.viewholders

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import im.xinda.youdu.sdk.item.AppInfo
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.EnterpriseAppAdapter
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.OnItemClickListener
import im.xinda.youdu.ui.adapter.OnItemFloatListener
import im.xinda.youdu.ui.adapter.OnItemLongClickListener
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.item.AppGridInfo

class ListAppGridViewHolder(private val listAppGridRV: RecyclerView, var edit: Boolean = false) : RecyclerView.ViewHolder(listAppGridRV), OnItemClickListener, OnItemFloatListener, OnItemLongClickListener {

    companion object {
       /**
        * The parent is not used. The RecyclerView is built in code with full width and
        * wrap-content height, so it grows to fit its grids.
        */
       fun create(context: Context, parent: ViewGroup): ListAppGridViewHolder = ListAppGridViewHolder(RecyclerView(context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })
    }

    private val context: Context = listAppGridRV.context

    /**
     * The three app lists are read only in updateUI, so changing them shows nothing until updateUI
     * runs again.
     */
    var systemAppInfos: ArrayList<AppInfo>? = null

    var entAppInfos: ArrayList<AppInfo>? = null


    var shortcutAppInfos: ArrayList<AppInfo>? = null

    /**
     * The adapters are created in init and can be read from outside, but only this class can
     * replace them.
     */
    lateinit var systemAdapter: EnterpriseAppAdapter
        private set

    lateinit var enterpriseAdapter: EnterpriseAppAdapter
        private set

    lateinit var shortcutAdapter: EnterpriseAppAdapter
        private set


    private var adapter: ListGroupAdapter? = null

    var onItemClickListener: OnItemClickListener? = null
    var onItemFloatListener: OnItemFloatListener? = null
    var onItemLongClickListener: OnItemLongClickListener? = null

    init {
        // Only the shortcut adapter gets the float listener and has showNew turned off. The other
        // two adapters get only click and long-click forwarding.
        shortcutAdapter = EnterpriseAppAdapter(context, null).apply {
            onItemClickListener = this@ListAppGridViewHolder
            onItemLongClickListener = this@ListAppGridViewHolder
            onItemFloatListener = this@ListAppGridViewHolder
            showNew = false
        }

        systemAdapter = EnterpriseAppAdapter(context, null).apply {
            onItemClickListener = this@ListAppGridViewHolder
            onItemLongClickListener = this@ListAppGridViewHolder
        }
        enterpriseAdapter = EnterpriseAppAdapter(context, null).apply {
            onItemClickListener = this@ListAppGridViewHolder
            onItemLongClickListener = this@ListAppGridViewHolder
        }

        listAppGridRV.layoutManager = LinearLayoutManager(context)
        // Turning clipChildren off lets child views draw past their own bounds inside this list.
        listAppGridRV.clipChildren = false
        // The group list starts empty, so the holder shows nothing until updateUI sets the groups.
        adapter = ListGroupAdapter(context, ArrayList())
        listAppGridRV.adapter = adapter

    }


    /**
     * The shortcut group always comes first and has no spacing. The enterprise group and then the
     * system group are added only in edit mode, and only if that adapter's totalSize is above
     * zero; each gets 16dp of top space. For example, when edit is false the result holds just the
     * shortcut group, whatever the other lists contain.
     */
    private fun createGroup(): List<Group> {
        val list: ArrayList<Group> = ArrayList()
        list.add(Group().setGroupHelper(object : GroupHelper() {
            override val adapter: androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>? get() {
                return shortcutAdapter
            }
        }).setTopEmptyHeight(0).setBottomEmptyHeight(0))
        if (edit) {
            if (enterpriseAdapter.totalSize() > 0) {
                list.add(Group().setGroupHelper(object : GroupHelper() {
                    override val adapter: androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>? get() {
                        return enterpriseAdapter
                    }
                }).setTopEmptyHeight(Utils.dip2px(context, 16f)).setBottomEmptyHeight(0))
            }
            if (systemAdapter.totalSize() > 0) {
                list.add(Group().setGroupHelper(object : GroupHelper() {
                    override val adapter: androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>? get() {
                        return systemAdapter
                    }
                }).setTopEmptyHeight(Utils.dip2px(context, 16f)).setBottomEmptyHeight(0))
            }
        }
        return list
    }

    /**
     * The order of steps matters here. Every adapter gets its new appGridInfos before createGroup
     * runs, because createGroup checks totalSize on the enterprise and system adapters. Each
     * adapter gets a one-item list that carries a title string, the matching app list and the
     * current edit flag.
     */
    fun updateUI() {
        systemAdapter.appGridInfos = listOf(AppGridInfo().apply {
            title = LanguageUtil.getString(R.string.system_application)
            appInfos = systemAppInfos
            edit = this@ListAppGridViewHolder.edit
        })

        enterpriseAdapter.appGridInfos = listOf(AppGridInfo().apply {
            title = LanguageUtil.getString(R.string.ent_application)
            appInfos = entAppInfos
            edit = this@ListAppGridViewHolder.edit
        })
        shortcutAdapter.appGridInfos = listOf(AppGridInfo().apply {
            title = LanguageUtil.getString(R.string.short_cut_added)
            appInfos = shortcutAppInfos
            edit = this@ListAppGridViewHolder.edit
            // Only the shortcut grid is marked common.
            common = true
        })

        // The enterprise and system adapters also get the shortcut list, so all three adapters
        // work from the same shortcut data.
        enterpriseAdapter.shortcutAppInfos = shortcutAppInfos
        systemAdapter.shortcutAppInfos = shortcutAppInfos

        // The whole group list is replaced, so the full-refresh notify below is used rather than
        // per-item updates.
        adapter?.groups = createGroup()
        adapter?.notifyDataSetChanged()
    }

    /**
     * The tag is passed on unchanged. If no outer listener is set, the event is dropped.
     */
    override fun onItemClick(tag: String) {
        onItemClickListener?.onItemClick(tag)
    }

    override fun onItemLongClick(tag: String) {
        onItemLongClickListener?.onItemLongClick(tag)
    }

    override fun onItemFloat(end: Boolean) {
        onItemFloatListener?.onItemFloat(end)
    }



}
