/*
 * Models a Head-type list row keyed by a gid, with an optional sessionId.
 */
package im.xinda.youdu.ui.adapter.items

import im.xinda.youdu.ui.adapter.base.Item

class ListHeadItem(
        tag: String,
        val gid: Long,
        clickable: Boolean = true,
        val sessionId: String = "") : Item(tag, clickable){
    init {
        this.type = Type.Head
    }
}
