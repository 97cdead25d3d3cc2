/*
 * Models a group announcement list row with an optional title and content, tagged with the
 * localized announcement label.
 */
package im.xinda.youdu.ui.adapter.items

import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.base.Item

class AnnouncementItem(
        var title: String?,
        var content: String?): Item(LanguageUtil.getString(R.string.group_announcement)){

    init {
        this.type = Type.Announcement
    }

    companion object {
        /**
         * clickable defaults to true and is assigned after construction, because the primary
         * constructor takes no clickable argument.
         */
        fun create(title: String?, content: String?, clickable: Boolean = true): AnnouncementItem {
            return AnnouncementItem(title, content).also { it.clickable = clickable }
        }
    }

}
