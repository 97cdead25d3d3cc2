/*
 * Base list row keyed by a tag, holding an icon, a new flag, clickability, enabled state, a
 * background flag and a row type.
 */
package im.xinda.youdu.ui.adapter.base

open class Item (
        var tag: String,
        clickable: Boolean = true,
        enable: Boolean = true) {

    var icon = 0
    var isNew = false
    var unread = false
        private set

    var clickable: Boolean = true

    // Enabling or disabling an item also sets whether it is clickable
    var enable: Boolean = true
        set(value) {
            field = value
            clickable = value
        }

    var showBackground: Boolean = true

    var type: Type = Type.Text

    /**
     * Enable is assigned first because its setter overwrites clickable; the clickable argument
     * then wins, so Item("x", false, true) ends up enabled but not clickable.
     */
    init {
        this.enable = enable
        this.clickable = clickable
    }

    enum class Type {
        MiddleText,
        Text,
        Head,
        Button,
        Login,
        UserDepartment,
        Announcement,
        File,
        SimpleText
    }

}
