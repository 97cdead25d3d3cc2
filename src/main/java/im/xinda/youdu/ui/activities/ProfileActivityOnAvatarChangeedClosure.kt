/*
 * A task that removes the cached head image for gid and then redraws the profile adapter, if one
 * exists.
 */
package im.xinda.youdu.ui.activities

import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.loader.ImageLoader

class ProfileActivityOnAvatarChangeedClosure constructor(private val gid: String?, private val activity: ProfileActivity) : Task() {
    override fun run() {
        ImageLoader.getInstance().removeHead(gid + "")
        activity.adapter?.notifyDataSetChanged()
    }
}
