/*
 * Lays out a work page as an optional banner row followed by one ListAppGridViewHolder row, which
 * receives the shortcut, system and ent app lists. Outside edit mode, binding appends a sentinel
 * "ShortCutMore" entry to the shortcuts, and tapping an app launches it. In edit mode the sentinel
 * is removed and a tap moves the app between the shortcut list and its category list. The grid's
 * float callback raises a flag that makes clicks be ignored while editing.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.AppInfo
import im.xinda.youdu.sdk.item.Banner
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.activities.MainActivity
import im.xinda.youdu.ui.adapter.viewholders.BannerViewHolder
import im.xinda.youdu.ui.adapter.viewholders.ListAppGridViewHolder
import im.xinda.youdu.ui.config.PackageConfig
import im.xinda.youdu.ui.presenter.ActivityDispatcher

class WorkAdapter(private val context: Context, private var banner: Banner?, private var shortcutAppInfos: ArrayList<AppInfo>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Sentinel for the settings tile. The same instance is reused, so contains and remove in
     * onBindViewHolder find the entry added earlier.
     */
    private val moreAppInfo: AppInfo = AppInfo()

    private var systemAppInfos: ArrayList<AppInfo>? = null
    private var entAppInfos: ArrayList<AppInfo>? = null

    private var hasItemFloat = false
    private var edit = false
    private var isHideBanner: Boolean = PackageConfig.isHideBanner()

    init {
        moreAppInfo.appId = "ShortCutMore"
        moreAppInfo.appType = 1003
        moreAppInfo.appName = LanguageUtil.getString(R.string.setting)
    }

    /**
     * These setters only store the value and none of them calls a notify method, so the caller has
     * to refresh the adapter afterwards.
     */
    fun setBanner(banner: Banner?) {
        this.banner = banner
    }

    fun getShortcutAppInfos(): ArrayList<AppInfo>? {
        return shortcutAppInfos
    }

    fun setShortcutAppInfos(shortcutAppInfos: ArrayList<AppInfo>?) {
        this.shortcutAppInfos = shortcutAppInfos
    }

    fun setSystemAppInfos(systemAppInfos: ArrayList<AppInfo>?) {
        this.systemAppInfos = systemAppInfos
    }

    fun setEntAppInfos(entAppInfos: ArrayList<AppInfo>?) {
        this.entAppInfos = entAppInfos
    }


    fun setHasItemFloat(hasItemFloat: Boolean) {
        this.hasItemFloat = hasItemFloat
    }

    /**
     * True only in edit mode, between an onItemFloat call with end false and the next one with end
     * true.
     */
    fun getHasItemFloat(): Boolean {
        return hasItemFloat && edit
    }

    fun setHideBanner(isHideBanner: Boolean) {
        this.isHideBanner = isHideBanner
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BannerViewHolder) {
            holder.update(banner)
        } else if (holder is ListAppGridViewHolder) {
            holder.edit = edit
            // In view mode a rebind creates the shortcut list if it is null and adds the sentinel
            // at most once. In edit mode the sentinel is stripped, so the list handed to the grid
            // lacks it.
            if (!edit) {
                if (shortcutAppInfos == null) {
                    shortcutAppInfos = ArrayList<AppInfo>()
                }
                if (!shortcutAppInfos!!.contains(moreAppInfo)) shortcutAppInfos!!.add(moreAppInfo)
            } else {
                shortcutAppInfos?.remove(moreAppInfo)
            }
            holder.shortcutAppInfos = shortcutAppInfos
            holder.systemAppInfos = systemAppInfos
            holder.entAppInfos = entAppInfos
            holder.updateUI()
        }
    }

    override fun getItemCount(): Int {
        // With the banner shown, position 0 is the banner and position 1 is the grid. With it
        // hidden, the single row at position 0 is the grid, which matches getItemViewType.
        return if (isHideBanner) 1 else 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> BannerViewHolder.create(context, parent)
            1 -> {
                val listAppGridViewHolder = ListAppGridViewHolder.create(context, parent)
                listAppGridViewHolder.onItemFloatListener = (object : OnItemFloatListener {
                    override fun onItemFloat(end: Boolean) {
                        setHasItemFloat(!end)
                    }
                })

                listAppGridViewHolder.onItemLongClickListener = (object : OnItemLongClickListener {
                    override fun onItemLongClick(tag: String) {

                    }
                })
                listAppGridViewHolder.onItemClickListener = (object : OnItemClickListener {
                    override fun onItemClick(tag: String) {
                        if (edit && getHasItemFloat()) {
                            return
                        }

                        // The sentinel tile hands control to the hosting activity, so context must
                        // be a MainActivity here or the cast throws.
                        if ("ShortCutMore" == tag) {
                            (context as MainActivity).onWorkFragmentAction(true)
                            return
                        }
                        var appInfo: AppInfo?
                        if (edit) {
                            appInfo = null
                            var f = -1
                            // Lists are searched in shortcut, system, ent order, and f keeps the
                            // index of the first list holding the tag, or -1 when none does. For
                            // example, a tag found only in entAppInfos gives f = 2.
                            val fullList = ArrayList<ArrayList<AppInfo>?>()
                            fullList.add(shortcutAppInfos)
                            fullList.add(systemAppInfos)
                            fullList.add(entAppInfos)
                            for (i in fullList.indices) {
                                appInfo = UIModel.findAppInfo(fullList[i], tag)
                                if (appInfo != null) {
                                    f = i
                                    break
                                }
                            }

                            when (f) {
                                -1 -> {


                                }
                                0 -> { //原来从常用去掉，进系统分类或者自研分类
                                    // A shortcut goes back to the system or ent list according to
                                    // its isSystem flag, and that list is re-sorted. Apps moved
                                    // into the shortcuts by the next branch stay appended at the
                                    // end.
                                    if (appInfo!!.isSystem) {
                                        systemAppInfos!!.add(appInfo)
                                        systemAppInfos!!.sort()
                                    } else {
                                        entAppInfos!!.add(appInfo)
                                        entAppInfos!!.sort()
                                    }
                                    shortcutAppInfos!!.remove(appInfo)
                                }
                                1, 2 -> { //系统分类或者自研分类收藏，进常用
                                    shortcutAppInfos!!.add(appInfo!!)
                                    // The moved app is marked read, then removed from the list it
                                    // came from through fullList[f], for example entAppInfos when
                                    // f is 2.
                                    YDApiClient.getModelManager().getCollectionModel().setAppRead(appInfo.appId)
                                    fullList[f]!!.remove(appInfo)
                                }
                            }

                            // The whole adapter refreshes even when f is -1 and nothing moved.
                            notifyDataSetChanged()

                        } else {
                            // Outside edit mode only the shortcut list is searched, so a tag not
                            // found there does nothing.
                            appInfo = UIModel.findAppInfo(shortcutAppInfos, tag)
                            if (appInfo != null) {
                                ActivityDispatcher.gotoAppByAppInfo(context, appInfo)
                            }
                        }
                    }
                })


                listAppGridViewHolder
            }
            else -> null!!
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0 && !isHideBanner) {
            0
        } else {
            1
        }
    }

    fun setMode(edit: Boolean) {
        // Setting the current mode again returns early without a refresh. Entering edit mode calls
        // setHasNewApp(false, false), and the following rebind adds or removes the sentinel.
        if (edit == this.edit) {
            return
        }
        this.edit = edit
        if (edit) {
            YDApiClient.getModelManager().getCollectionModel().setHasNewApp(false, false)
        }
        notifyDataSetChanged()
    }

    companion object
}
