/*
 * Models a Text-type list row with a tag, text and many display settings, assembled through a
 * fluent Builder. Each Builder setter stores one value and returns the Builder. builder()
 * constructs the item from tag, text, clickable and right, then copies the remaining settings onto
 * it.
 */
package im.xinda.youdu.ui.adapter.items

import im.xinda.youdu.sdk.utils.getColor
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.base.Item

class ListTextItem(
        tag: String,
        var text: CharSequence,
        clickable: Boolean,
        val right: Boolean
) : Item(tag, clickable, true){

    /**
     * Text colour value, left at 0 when the item is built directly, while items made through the
     * Builder get the multiclient_hint colour unless another is set.
     */
    var textColor: Int = 0
    var textIcon = 0
    var disableIcon: Int = 0
    var hintText: String? = null

    init {
        this.type = Type.Text
    }

    class Builder(private var tag: String) {
        private var clickable = true
        private var icon = 0
        private var text: CharSequence = ""
        private var textIcon = 0
        private var disableIcon = 0
        /**
         * right defaults to true unless setTextRight(false) is called.
         */
        private var right = true
        /**
         * Resolved once when the Builder is created, so items built without setTextColor get the
         * multiclient_hint colour.
         */
        private var textColor = getColor(R.color.multiclient_hint)
        private var hintText: String? = null
        private var showBackground = true

        fun setText(text: String): Builder {
            this.text = text
            return this
        }

        fun setClickable(clickable: Boolean): Builder {
            this.clickable = clickable
            return this
        }

        fun setTextRight(right: Boolean): Builder {
            this.right = right
            return this
        }

        fun setTextColor(textColor: Int): Builder {
            this.textColor = textColor
            return this
        }

        fun setTextIcon(textIcon: Int): Builder {
            this.textIcon = textIcon
            return this
        }

        fun setDisableIcon(disableIcon: Int): Builder {
            this.disableIcon = disableIcon
            return this
        }

        fun setIcon(icon: Int): Builder {
            this.icon = icon
            return this
        }

        fun setTextHint(hintText: String): Builder {
            this.hintText = hintText
            return this
        }

        fun setShowBackground(showBackground: Boolean): Builder {
            this.showBackground = showBackground
            return this
        }

        /**
         * Fields outside the constructor are assigned in also, after the init block has already
         * set the type to Text.
         */
        fun builder(): ListTextItem {
            return ListTextItem(tag, text, clickable, right).also {
                it.icon = icon
                it.textColor = textColor
                it.textIcon = textIcon
                it.disableIcon = disableIcon
                it.hintText = hintText
                it.showBackground = showBackground
            }
        }
    }
}
