/*
 * Models a MiddleText-type list row that starts out clickable.
 */
package im.xinda.youdu.ui.adapter.items

import im.xinda.youdu.ui.adapter.base.Item

class ListMiddleTextItem(tag: String) : Item(tag, true){
    init {
        this.type = Type.MiddleText
    }

}
