/*
 * Holds an ordered list of list-row items plus display settings (title, tips, top and bottom empty
 * heights) for one section of a grouped list. The setters return the group, so calls can be
 * chained while building it. An optional GroupHelper can supply its own RecyclerView adapter, and
 * then the row count comes from that adapter rather than from items.
 */
package im.xinda.youdu.ui.adapter.base

import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.items.ListButtonItem
import im.xinda.youdu.ui.adapter.items.ListFileItem
import im.xinda.youdu.ui.adapter.items.ListHeadItem
import im.xinda.youdu.ui.adapter.items.ListMiddleTextItem
import im.xinda.youdu.ui.adapter.items.ListTextItem

class Group(val items: MutableList<Item> = mutableListOf()) {

    var title: String = ""
        private set
    var tips = ""
        private set
    /**
     * Both empty heights stay -1 until set.
     */
    var topEmptyHeight = -1
        private set
    var bottomEmptyHeight = -1
        private set

    var groupHelper: GroupHelper? = null
        private set

    val isCustomGroup: Boolean
        get() = groupHelper?.adapter != null

    /**
     * With a helper adapter, its itemCount is returned even though getItem and the other accessors
     * still read items.
     */
    fun size(): Int {
        return groupHelper?.adapter?.itemCount ?: items.size
    }

    fun setGroupHelper(groupHelper: GroupHelper): Group {
        this.groupHelper = groupHelper
        return this
    }

    fun andSetTitle(title: String): Group {
        this.title = title
        return this
    }

    fun setTips(tips: String): Group {
        this.tips = tips
        return this
    }

    fun setTopEmptyHeight(topEmptyHeight: Int): Group {
        this.topEmptyHeight = topEmptyHeight
        return this
    }

    fun setBottomEmptyHeight(bottomEmptyHeight: Int): Group {
        this.bottomEmptyHeight = bottomEmptyHeight
        return this
    }

    fun getItem(position: Int): Item {
        return items[position]
    }

    fun remove(index: Int) {
        items.removeAt(index)
    }

    fun findItem(tag: String) : Item? {
        return items.firstOrNull { it.tag == tag }
    }

    /**
     * Casts without checking, so a position holding another item type throws ClassCastException;
     * getTextItem behaves the same way.
     */
    fun getButtonItem(position: Int): ListButtonItem {
        return items[position] as ListButtonItem
    }

    fun getTextItem(position: Int): ListTextItem {
        return items[position] as ListTextItem
    }

    @JvmOverloads
    fun addItem(item: Item, index: Int = -1): Group {
        if (index != -1) {
            items.add(index, item)
        } else {
            items.add(item)
        }
        return this
    }

    @JvmOverloads
    fun addTextItem(tag: String, index: Int = -1): Group {
        val item = ListTextItem.Builder(tag).builder()
        addItem(item, index)
        return this
    }

    /**
     * Always appends, unlike addTextItem, which takes an index.
     */
    fun addMiddleTextItem(tag: String): Group {
        items.add(ListMiddleTextItem(tag))
        return this
    }

    @JvmOverloads
    fun addButtonItem(tag: String, on: Boolean = false): Group {
        return addItem(ListButtonItem.Builder(tag).setOn(on).builder())
    }

    fun addButtonItemWithIcon(tag: String, icon: Int, on: Boolean): Group {
        return addItem(ListButtonItem.Builder(tag).setOn(on).setIcon(icon).builder())
    }

    fun addHeadItem(gid: Long): Group {
        items.add(ListHeadItem(LanguageUtil.getString(R.string.head), gid))
        return this
    }

    fun addSessionHeadItem(sessionId: String): Group {
        // Passes 0 where addHeadItem passes a gid, followed by true and the session id.
        items.add(ListHeadItem(LanguageUtil.getString(R.string.head), 0, true, sessionId))
        return this
    }

    fun addFileItem(tag: String, size: String, icon: Int): Group {
        items.add(ListFileItem.Builder(tag, size).setIcon(icon).builder())
        return this
    }

}
