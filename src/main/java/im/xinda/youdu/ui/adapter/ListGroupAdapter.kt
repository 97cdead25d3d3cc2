/*
 * Builds and binds the view holders for a grouped list and sends every click to one
 * OnGroupItemClickListener as (view, row, position), where row is the group index and position is
 * the index inside that group. Groups flagged as custom give creation and binding to their
 * helper's adapter. Their view types are encoded as negative numbers that hold both the group
 * index and the inner type, so onCreateViewHolder can find the group again. Ordinary items map by
 * Item.Type to one of eight positive constants, and a matching private setter fills the holder. A
 * map keyed by "row:position" keeps the last bound switch state between binds.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.sdk.utils.getColor
import im.xinda.youdu.sdk.utils.getDrawable
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.GroupAdapter
import im.xinda.youdu.ui.adapter.base.Item
import im.xinda.youdu.ui.adapter.base.OnGroupItemClickListener
import im.xinda.youdu.ui.adapter.items.AnnouncementItem
import im.xinda.youdu.ui.adapter.items.ListButtonItem
import im.xinda.youdu.ui.adapter.items.ListFileItem
import im.xinda.youdu.ui.adapter.items.ListHeadItem
import im.xinda.youdu.ui.adapter.items.ListLoginItem
import im.xinda.youdu.ui.adapter.items.ListSimpleTextItem
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.adapter.items.UserDepartmentItem
import im.xinda.youdu.ui.adapter.viewholders.AnnouncementViewHolder
import im.xinda.youdu.ui.adapter.viewholders.ListFileViewHolder
import im.xinda.youdu.ui.adapter.viewholders.ListHeadViewHolder
import im.xinda.youdu.ui.adapter.viewholders.ListLoginViewHolder
import im.xinda.youdu.ui.adapter.viewholders.ListMiddleTextViewHolder
import im.xinda.youdu.ui.adapter.viewholders.ListSimpleTextViewHolder
import im.xinda.youdu.ui.adapter.viewholders.ListTextViewHolder
import im.xinda.youdu.ui.adapter.viewholders.UserDepartmentViewHolder

class ListGroupAdapter(context: Context, groups: List<Group>) : GroupAdapter(context,
    groups) {
    /**
     * When this is null, every click handler set below does nothing. The handlers read this field
     * when the click happens, so replacing the listener also affects rows that are already bound.
     */
    private var onGroupItemClick: OnGroupItemClickListener? = null
    /**
     * Last known on/off state of each switch row, keyed by "row:position". The key is the slot,
     * not the item, so if items move the stored state belongs to whatever now sits in that slot.
     * Entries are only ever overwritten, never removed.
     */
    private val buttonStateMap = HashMap<String, Boolean>()

    fun setOnGroupItemClick(onGroupItemClick: OnGroupItemClickListener?) {
        this.onGroupItemClick = onGroupItemClick
    }

    /**
     * Custom types are decoded first and passed to the group helper's adapter with the decoded
     * inner type. Other types match the constants below, and any type that matches nothing returns
     * null.
     */
    override fun onCreateViewHolder(parent: RecyclerView,
                                    viewType: Int): RecyclerView.ViewHolder? {
        // parseCustomViewType returns null unless the decoded group index points at a custom
        // group, so ordinary types fall through to the constant checks.
        val typeAndRow = parseCustomViewType(viewType)
        if (typeAndRow != null) {
            val groupHelper = groups[typeAndRow.first].groupHelper
            // A custom group without a helper, or whose helper has no adapter, produces no holder.
            return if (groupHelper != null) {
                val adapter = groupHelper.adapter
                adapter?.onCreateViewHolder(parent, typeAndRow.second)
            } else {
                null
            }
        }
        if (viewType == TEXT) {
            return ListTextViewHolder.create(context, parent)
        } else if (viewType == MIDDLE_TEXT) {
            return ListMiddleTextViewHolder.create(context, parent)
        } else if (viewType == HEAD) {
            return ListHeadViewHolder.create(context, parent)
        } else if (viewType == LOGIN) {
            return ListLoginViewHolder.create(context, parent)
        } else if (viewType == USER_DEPARTMENT) {
            return UserDepartmentViewHolder.create(context, parent)
        } else if (viewType == ANNOUNCEMENT) {
            return AnnouncementViewHolder.create(context, parent)
        } else if (viewType == FILE) {
            return ListFileViewHolder.create(context, parent)
        } else if (viewType == SIMPLETEXT) {
            return ListSimpleTextViewHolder.create(context, parent)
        }
        return null
    }

    /**
     * row selects the group and position selects the item in it, the same pair that is passed to
     * the click listener.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder,
                                  row: Int,
                                  position: Int) {

        // A custom group's inner adapter binds with the in-group position, and this adapter fills
        // nothing itself.
        if (groups[row].isCustomGroup) {
            val groupHelper = groups[row].groupHelper
            val adapter = groupHelper?.adapter
            adapter?.onBindViewHolder(holder, position)

            // Registering only when the inner adapter has no observers at all keeps repeated binds
            // from adding the same observer again. It also means the observer is skipped if
            // something else already observes that adapter.
            if (adapter != null && !adapter.hasObservers()) {
                adapter.registerAdapterDataObserver(adapterDataObserver)
            }
            return
        }

        // The holder's class picks the setter, and each setter casts the item to its own class.
        // The holder created for this position's view type must therefore match the item's class,
        // or the cast throws.
        val item = groups[row].getItem(position)
        if (holder is ListTextViewHolder) {
            setListTextViewHolder(holder, item, row, position)
        } else if (holder is ListMiddleTextViewHolder) {
            // Middle-text rows only show the tag and forward clicks. They do not change background
            // or clickability.
            holder.main.text = item.tag as CharSequence?
            holder.main.setOnClickListener { v ->
                if (onGroupItemClick != null) {
                    onGroupItemClick!!.onGroupItemClick(v, row, position)
                }
            }
        } else if (holder is ListHeadViewHolder) {
            setListHeadViewHolder(holder, item, row, position)
        } else if (holder is ListLoginViewHolder) {
            setListLoginViewHolder(holder, item, row, position)
        } else if (holder is UserDepartmentViewHolder) {
            setUserDepartmentViewHolder(holder, item, row, position)
        } else if (holder is AnnouncementViewHolder) {
            setAnnouncementViewHolder(holder, item, row, position)
        } else if (holder is ListFileViewHolder) {
            setListFileViewHolder(holder, item, row, position)
        } else if (holder is ListSimpleTextViewHolder) {
            setListSimpleTextViewHolder(holder, item, row, position)
        }
    }

    /**
     * For a custom group with no helper or adapter the inner type becomes -1, which encodes as
     * -(row * 1000). For row 2 that is -2000, which decodes back to row 2 and inner type -1.
     */
    override fun getItemViewType(row: Int, position: Int): Int {
        if (groups[row].isCustomGroup) {
            val groupHelper = groups[row].groupHelper
            return createCustomViewType(row,
                groupHelper?.adapter?.getItemViewType(position) ?: -1)
        }
        val item = groups[row].getItem(position)
        // The when covers every Item.Type without an else, so adding a new type forces a case
        // here.
        return when (item.type) {
            // Text and button items share the TEXT layout, and setListTextViewHolder tells them
            // apart by the item's class.
            Item.Type.Text, Item.Type.Button -> TEXT
            Item.Type.Head -> HEAD
            Item.Type.Login -> LOGIN
            Item.Type.MiddleText -> MIDDLE_TEXT
            Item.Type.UserDepartment -> USER_DEPARTMENT
            Item.Type.Announcement -> ANNOUNCEMENT
            Item.Type.File -> FILE
            Item.Type.SimpleText -> SIMPLETEXT
        }
    }

    /**
     * Reverses createCustomViewType with integer division and remainder. For example, -3006
     * becomes 3006, giving row 3006 / 1000 = 3 and inner type 3006 % 1000 - 1 = 5.
     */
    private fun parseCustomViewType(viewType: Int): Pair<Int, Int>? {
        val type = -viewType
        val row = type / 1000
        val position = type % 1000 - 1
        // groups[row] throws if the decoded index is outside the group list.
        if (groups[row].isCustomGroup) {
            return Pair(row, position)
        }
        return null
    }

    /**
     * Fills the shared TEXT layout for both ListTextItem and ListButtonItem. Every visibility is
     * set explicitly because a recycled holder may still carry the other kind's state.
     */
    private fun setListTextViewHolder(holder: ListTextViewHolder,
                                      item: Item,
                                      row: Int,
                                      position: Int) {
        // Button items never make the whole row clickable. Their clicks go only through the
        // switch.
        if (item.clickable && item !is ListButtonItem) {
            holder.main.setBackgroundResource(if (item.showBackground) R.drawable.selector_white else R.drawable.selector_none_white)
            holder.main.isClickable = true
            holder.main.setOnClickListener { v ->
                if (onGroupItemClick != null) {
                    onGroupItemClick!!.onGroupItemClick(v, row, position)
                }
            }
        } else {
            // goIV is hidden here, but for a ListTextItem it is recomputed a few lines below.
            holder.main.setBackgroundResource(if (item.showBackground) R.color.white else R.color.none)
            holder.goIV.visibility = View.GONE
            holder.main.isClickable = false
        }
        // Alpha is set on each child rather than on main, so a disabled row dims its content at
        // 0.4 while the row background stays fully opaque.
        val count = holder.main.childCount
        for (i in 0 until count) {
            holder.main.getChildAt(i).alpha = (if (item.enable) 1.0f else 0.4f)
        }

        // Only a positive icon is treated as a drawable resource; 0 or a negative value hides the
        // icon.
        if (item.icon > 0) {
            holder.iconIV.visibility = View.VISIBLE
            holder.iconIV.setImageDrawable(getDrawable(item.icon))
        } else {
            holder.iconIV.visibility = View.GONE
        }
        holder.tagTV.text = item.tag as CharSequence?
        holder.unreadTV.visibility = if (item.unread) View.VISIBLE else View.GONE
        // Shows or hides the new marker from item.isNew.
        holder.newTV.visibility = if (item.isNew) View.VISIBLE else View.GONE
        if (item is ListTextItem) {
            // textIcon below 0 hides the arrow. 0 uses the default a100_002 drawable, and a
            // positive value is used as a drawable resource. A non-clickable item never shows the
            // arrow.
            holder.goIV.visibility = if (item.textIcon < 0 || !item.clickable) View.GONE else View.VISIBLE
            if (holder.goIV.visibility == View.VISIBLE) {
                holder.goIV.setImageDrawable(getDrawable(if (item.textIcon == 0) R.drawable.a100_002 else item.textIcon))
            }
            // The text view is hidden only when the text is empty and the hint is empty or null as
            // well.
            holder.textTV.visibility = if (item.text == "" && StringUtils.isEmptyOrNull(
                    item.hintText)) View.GONE else View.VISIBLE
            // With empty text the hint is shown in grey, and the arrow image is replaced by
            // disableIcon, or the default when disableIcon is 0, even if the arrow is hidden.
            if (item.text == "") {
                holder.textTV.setTextColor(getColor(R.color.text_gary))
                holder.textTV.text = item.hintText as CharSequence?
                holder.goIV.setImageDrawable(getDrawable(if (item.disableIcon == 0) R.drawable.a100_002 else item.disableIcon))
            } else {
                holder.textTV.setTextColor(item.textColor)
                holder.textTV.text = item.text
            }
            // right aligns the value text to the end of its view, and otherwise it aligns to the
            // start.
            holder.textTV.gravity = if (item.right) Gravity.END else Gravity.START
            // Hides the switch that a recycled button row may have left visible.
            holder.switchIB.visibility = View.GONE
        } else if (item is ListButtonItem) {
            holder.textTV.visibility = View.GONE
            holder.switchIB.visibility = View.VISIBLE
            // This key is captured by the click handler below, so a click updates the entry for
            // the slot the row was bound to.
            val key = "$row:$position"

            // Checks whether the model changed since the last bind. For example, with a stored
            // false, item.on true and a switch showing off, toggleSwitch(true) is called. If the
            // switch already shows true, isOpened is set instead. If the stored value equals
            // item.on, isOpened is set directly, which also corrects a recycled switch that shows
            // another row's state.
            if (buttonStateMap[key] != null) {
                val state = buttonStateMap[key]!!
                if (state xor item.on) {
                    if (holder.switchIB.isOpened xor item.on) {
                        holder.switchIB.toggleSwitch(item.on)
                    } else {
                        holder.switchIB.isOpened = item.on
                    }
                } else {
                    holder.switchIB.isOpened = item.on
                }
            } else {
                holder.switchIB.isOpened = item.on
            }
            // Records the bound model value so the next bind can compare against it.
            buttonStateMap[key] = item.on

            holder.switchIB.isClickable = item.clickable
            if (item.clickable) {
                // On click the map stores what the switch reports at that moment, so a later bind
                // compares item.on with the state the user left it in.
                holder.switchIB.setOnClickListener { v ->
                    buttonStateMap[key] = holder.switchIB.isOpened

                    if (onGroupItemClick != null) {
                        onGroupItemClick!!.onGroupItemClick(v, row, position)
                    }
                }
            }
        }
    }

    /**
     * The avatar forwards clicks even when the row is not clickable. Both the avatar and the row
     * report the same row and position, and the listener can tell them apart by the view.
     */
    private fun setListHeadViewHolder(holder: ListHeadViewHolder,
                                      item: Item,
                                      row: Int,
                                      position: Int) {
        val listHeadItem = item as ListHeadItem
        if (item.clickable) {
            holder.main.setBackgroundResource(R.drawable.selector_white)
            holder.goIV.visibility = View.VISIBLE
            holder.main.isClickable = true
            holder.main.setOnClickListener { v ->
                if (onGroupItemClick != null) {
                    onGroupItemClick!!.onGroupItemClick(v, row, position)
                }
            }
        } else {
            holder.main.setBackgroundResource(R.color.white)
            holder.goIV.visibility = View.GONE
            holder.main.isClickable = false
        }
        holder.tagTV.text = listHeadItem.tag as CharSequence?
        if (listHeadItem.gid != 0L) {
            ImageLoader.getInstance()
                .loadHead(holder.headIV, listHeadItem.gid)
        } else {
            ImageLoader.getInstance().loadSessionIcon(holder.headIV, listHeadItem.sessionId)
        }
        holder.headIV.setOnClickListener { v ->
            if (onGroupItemClick != null) {
                onGroupItemClick!!.onGroupItemClick(v, row, position)
            }
        }
    }

    /**
     * Clicks go either to the whole row, when the item is clickable, or only to the avatar, when
     * it is not.
     */
    private fun setListLoginViewHolder(holder: ListLoginViewHolder,
                                       item: Item,
                                       row: Int,
                                       position: Int) {
        val listLoginItem = item as ListLoginItem
        if (item.clickable) {
            holder.main.setBackgroundResource(R.drawable.selector_white)
            holder.goIV.visibility = View.VISIBLE
            holder.main.isClickable = true
            holder.headIV.isClickable = false
            holder.main.setOnClickListener { v ->
                if (onGroupItemClick != null) {
                    onGroupItemClick!!.onGroupItemClick(v, row, position)
                }
            }
        } else {
            holder.main.setBackgroundResource(R.color.white)
            holder.goIV.visibility = View.GONE
            holder.main.isClickable = false
            holder.headIV.isClickable = true
            holder.headIV.setOnClickListener { v ->
                if (onGroupItemClick != null) {
                    onGroupItemClick!!.onGroupItemClick(v, row, position)
                }
            }
        }
        holder.nameTV.text = UIModel.getOrgDisplayName(listLoginItem.gid)
        // With connect set, the status line shows the connection state instead of the user's
        // state.
        if (listLoginItem.connect) {
            holder.stateTV.text = UIModel.getConnectState()
        } else {
            holder.stateTV.text = UIModel.getUserState(listLoginItem.gid)
        }
        ImageLoader.getInstance().loadHead(holder.headIV, listLoginItem.gid)
    }

    /**
     * Fills a department row. The tag text always comes from the departments string resource, not
     * from the item.
     */
    private fun setUserDepartmentViewHolder(holder: UserDepartmentViewHolder,
                                            item: Item,
                                            row: Int,
                                            position: Int) {
        val u = item as UserDepartmentItem
        holder.tagTV.text = LanguageUtil.getString(R.string.departments)
        // left aligns the department and job text to the start, and otherwise they align to the
        // end.
        holder.departmentTV.gravity = if (u.left) Gravity.START else Gravity.END
        holder.departmentTV.text = u.departmentFullName
        holder.jobTV.gravity = if (u.left) Gravity.START else Gravity.END
        holder.jobTV.text = u.job
        // The job line is hidden when job is null or empty.
        holder.jobTV.visibility = if (u.job != null && u.job!!.isNotEmpty()) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the tag's space in the layout when showTag is false.
        holder.tagTV.visibility = if (u.showTag) View.VISIBLE else View.INVISIBLE
        holder.goIV.visibility = if (item.clickable) View.VISIBLE else View.GONE
        if (item.clickable) {
            holder.main.setBackgroundResource(if (item.showBackground) R.drawable.selector_white else R.drawable.selector_none_white)
            holder.main.isClickable = true
            holder.main.setOnClickListener { v ->
                if (onGroupItemClick != null) {
                    onGroupItemClick!!.onGroupItemClick(v, row, position)
                }
            }
        } else {
            holder.main.setBackgroundResource(if (item.showBackground) R.color.white else R.color.none)
            holder.main.isClickable = false
        }
    }

    /**
     * Fills an announcement row. The title and content are each shown only when their text is not
     * empty or null.
     */
    private fun setAnnouncementViewHolder(holder: AnnouncementViewHolder,
                                          item: Item,
                                          row: Int,
                                          position: Int) {
        val u = item as AnnouncementItem
        holder.tagTV.text = u.tag as CharSequence?
        holder.titleTV.visibility = if (StringUtils.isEmptyOrNull(u.title)) View.GONE else View.VISIBLE
        holder.titleTV.text = u.title as CharSequence?
        holder.contentTV.visibility = if (StringUtils.isEmptyOrNull(u.content)) View.GONE else View.VISIBLE
        holder.contentTV.text = u.content as CharSequence?
        holder.goIV.visibility = if (item.clickable) View.VISIBLE else View.GONE
        holder.main.isClickable = item.clickable
        if (item.clickable) {
            holder.main.setBackgroundResource(R.drawable.selector_white)
            holder.main.setOnClickListener { v ->
                if (onGroupItemClick != null) {
                    onGroupItemClick!!.onGroupItemClick(v, row, position)
                }
            }
        } else {
            holder.main.setBackgroundResource(R.color.white)
        }
    }

    /**
     * Only delTV gets a click handler, and only for clickable items. The rest of the row sets no
     * listener here.
     */
    private fun setListFileViewHolder(holder: ListFileViewHolder,
                                      item: Item,
                                      row: Int,
                                      position: Int) {
        val listFileItem = item as ListFileItem
        holder.tagTV.text = listFileItem.tag as CharSequence?
        holder.sizeTV.text = listFileItem.size as CharSequence?
        holder.icon.setImageDrawable(getDrawable(item.icon))
        if (item.clickable) {
            holder.delTV.setOnClickListener { v ->
                if (onGroupItemClick != null) {
                    onGroupItemClick!!.onGroupItemClick(v, row, position)
                }
            }
        }
    }

    /**
     * Fills a simple text row with title and subtitle. A clickable item forwards clicks from the
     * whole row.
     */
    private fun setListSimpleTextViewHolder(holder: ListSimpleTextViewHolder,
                                            item: Item,
                                            row: Int,
                                            position: Int) {
        val listSimpleTextItem = item as ListSimpleTextItem

        holder.titleTv.text = listSimpleTextItem.tag as CharSequence?
        holder.subTitleTv.text = listSimpleTextItem.subTitle as CharSequence?

        if (item.clickable) {
            holder.main.setOnClickListener { v ->
                if (onGroupItemClick != null) {
                    onGroupItemClick!!.onGroupItemClick(v, row, position)
                }
            }
        }
    }

    // Custom group view types are negative: -(row * 1000 + type + 1)
    private fun createCustomViewType(row: Int, type: Int): Int {
        // Inner types must stay within -1..998 for parseCustomViewType to decode them; a type of
        // 999 adds a full 1000 and decodes as the next group with type -1.
        return -(row * 1000 + type + 1)
    }

    /**
     * Only onChanged is overridden, so an inner adapter's notifyDataSetChanged refreshes this
     * whole adapter. Range notifications such as inserts fall to the base class's empty methods
     * and are not forwarded.
     */
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            notifyDataSetChanged()
        }
    }

    /**
     * All constants are positive and distinct, so they never collide with the negative custom
     * group types.
     */
    companion object {
        private const val TEXT = 1
        private const val HEAD = 2
        private const val LOGIN = 3
        private const val MIDDLE_TEXT = 4
        private const val USER_DEPARTMENT = 5
        private const val ANNOUNCEMENT = 6
        private const val FILE = 7
        private const val SIMPLETEXT = 8
    }


}
