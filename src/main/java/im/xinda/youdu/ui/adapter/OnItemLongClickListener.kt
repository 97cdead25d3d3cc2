package im.xinda.youdu.ui.adapter

/**
 * A single callback that receives an item's String tag.
 */
interface OnItemLongClickListener {
    fun onItemLongClick(tag: String)
}
