/*
 * Models a Button-type list row with an icon and an on flag, built through a fluent Builder whose
 * setters return the same Builder for chaining.
 */
package im.xinda.youdu.ui.adapter.items

import im.xinda.youdu.ui.adapter.base.Item

class ListButtonItem(tag: String, var on: Boolean, clickable: Boolean) : Item(tag, clickable, true){
    init {
        this.type = Type.Button
    }

    class Builder(private var tag: String) {
        private var clickable = true
        private var icon = 0
        private var on = false
        private var showBackground = true

        fun setIcon(icon: Int): Builder {
            this.icon = icon
            return this
        }

        fun setOn(on: Boolean): Builder {
            this.on = on
            return this
        }

        /**
         * icon and showBackground are copied onto the item after construction because the
         * constructor takes only tag, on and clickable.
         */
        fun builder(): ListButtonItem {
            return ListButtonItem(tag, on, clickable).also {
                it.icon = icon
                it.showBackground = showBackground
            }
        }
    }
}
