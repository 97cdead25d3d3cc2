/*
 * Models a File-type list row carrying a tag, a size string and text, created through a Builder
 * that fills in the icon after construction.
 */
package im.xinda.youdu.ui.adapter.items

import im.xinda.youdu.ui.adapter.base.Item

class ListFileItem(tag: String, val size:String, private var text: CharSequence, clickable: Boolean) : Item(tag, clickable, true){
    init {
        this.type = Type.File
    }

    class Builder(private var tag: String, private var size:String) {
        private var clickable = true
        private var icon = 0
        private var text: CharSequence = ""

        fun setIcon(icon: Int): Builder {
            this.icon = icon
            return this
        }

        /**
         * icon stays 0 when setIcon is never called.
         */
        fun builder(): ListFileItem {
            return ListFileItem(tag, size, text, clickable).also {
                it.icon = icon
            }
        }
    }
}
