/*
 * Shows one chat menu entry as a name and an icon inflated from layout_chatmenu_item;
 * setDataWithMenu picks where the icon comes from based on the item's concrete type.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import im.xinda.youdu.sdk.item.CustomChatMenuItem
import im.xinda.youdu.sdk.item.IChatMenuItem
import im.xinda.youdu.sdk.item.YDChatMenuItem
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.ui.R

class ChatMenuItemView : LinearLayout {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        val v = LayoutInflater.from(context).inflate(R.layout.layout_chatmenu_item, this)

        tvMenuName = v.findViewById(R.id.tv_menu_name)
        icMenu = v.findViewById(R.id.ic_menu)
    }

    private lateinit var tvMenuName: TextView
    private lateinit var icMenu: AppHeadImageView

    /**
     * A YDChatMenuItem gets a bundled drawable resource, and a CustomChatMenuItem has its logo
     * loaded through ImageLoader. Any other IChatMenuItem sets only the name and keeps whatever
     * icon the view showed before.
     */
    fun setDataWithMenu(chatMenuItem: IChatMenuItem) {
        tvMenuName.text = chatMenuItem.menuName
        if (chatMenuItem is YDChatMenuItem) {
            icMenu.setImageResource(chatMenuItem.logoRes)
        } else if (chatMenuItem is CustomChatMenuItem) {
            ImageLoader.getInstance().loadMenuIcon(icMenu, chatMenuItem.logo)
            tvMenuName.text = chatMenuItem.menuName
        }
    }
}
