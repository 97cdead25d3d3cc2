/*
 * Models a list row for a button with a fixed text colour and background drawable id, clickable by
 * default.
 */
package im.xinda.youdu.ui.adapter.items

import android.view.View
import im.xinda.youdu.ui.adapter.base.Item

class MiddleButtonItem(
    tag: String,
    val textColor: Int,
    val backgrounDrawableId: Int,
    clickable: Boolean = true,) : Item(tag, clickable){
    val onClickListener: View.OnClickListener? = null

}
