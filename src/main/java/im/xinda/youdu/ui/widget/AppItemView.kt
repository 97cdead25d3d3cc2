/*
 * Builds one app tile by inflating layout_app_item into this FrameLayout and caching its child
 * views in the constructor, so every setter below depends on that inflation having run. All
 * Thumbnail calls are forwarded to the AppHeadImageView icon, so an image loader can treat the
 * whole tile as its target. The unread badge and the operation icon are private. They change only
 * through setUnreadSize/setUnreadText and setOpImageView, which also reapply the margins on each
 * call.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.sdk.loader.Thumbnail
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.sdk.utils.getDrawable
import im.xinda.youdu.ui.R

class AppItemView : FrameLayout, Thumbnail {

    /**
     * Chooses the operation icon that setOpImageView shows: None hides it, and each other value
     * picks its own drawable.
     */
    enum class Type {
        None, Add, Remove, Selected
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        val v = LayoutInflater.from(context).inflate(R.layout.layout_app_item, this)
        this.mainLl = v.findViewById(R.id.app_item_main_cl)
        this.shadowBG = v.findViewById(R.id.app_item_main_background)
        this.icon = v.findViewById(R.id.app_item_icon_imageview)
        this.text = v.findViewById(R.id.app_item_title_textview)
        this.newAddedTip = v.findViewById(R.id.new_added_tip_textview)
        this.unread = v.findViewById(R.id.app_item_unread_imageview)
        this.op = v.findViewById(R.id.app_item_op_imageview)
        this.newAppIv = v.findViewById(R.id.newAppIV)
    }

    fun setTitle(title: String?) {
        this.text.text = title
    }

    /**
     * Sets only the width of the main RelativeLayout and forces its height to WRAP_CONTENT,
     * editing the existing params object in place rather than assigning a new one.
     */
    fun setWidthAndHeight(width: Int) {
        val params = this.mainLl.layoutParams as RelativeLayout.LayoutParams

        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params.width = width
    }

    fun setItemBackground(resId: Int) {
        this.mainLl.background = getDrawable(resId)
    }

    /**
     * Maps a count to badge text: 7 gives "7", and 150 gives "···" because anything above 99 is
     * capped. Zero or a negative count gives an empty string, which hides the badge.
     */
    fun setUnreadSize(size: Int) {
        if (size > 0) {
            setUnreadText(if (size > 99) "···" else size.toString())
        } else {
            setUnreadText("")
        }
    }

    fun setUnreadText(text: String) {
        // The badge is GONE for empty text and VISIBLE otherwise. The margins below are 10dp top
        // and 31dp right, set again on each call.
        this.unread.visibility = if (!StringUtils.isEmptyOrNull(text)) View.VISIBLE else View.GONE
        this.unread.text = text
        val right = Utils.dip2px(context, 31f)
        val top = Utils.dip2px(context, 10f)
        val unreadLP = this.unread.layoutParams as RelativeLayout.LayoutParams
        unreadLP.setMargins(0, top, right, 0)
    }

    fun setOpImageView(type: Type) {
        // Top margin is 5dp and right margin is three times that (15dp); the cast requires op to
        // sit inside a RelativeLayout.
        val margin = Utils.dip2px(context, 5f)
        val opLP = this.op.layoutParams as RelativeLayout.LayoutParams
        opLP.setMargins(0, margin, margin * 3, 0)
        // For None the view is hidden and its previous image is left as it was.
        this.op.visibility = if (type == Type.None) View.GONE else View.VISIBLE
        when (type) {
            Type.Add -> {
                this.op.setImageResource(R.drawable.a16000_062)
            }
            Type.Remove -> {
                this.op.setImageResource(R.drawable.a16000_004)
            }
            Type.Selected -> {
                this.op.setImageResource(R.drawable.a16000_006)
            }
            else -> {
            }
        }
    }

    override fun setBitmap(bm: Bitmap?, animation: Boolean) {
        this.icon.setBitmap(bm, animation)
    }

    override fun setDrawable(drawable: Drawable?) {
        this.icon.setDrawable(drawable)
    }

    override fun setSelect(isSelect: Boolean) {
        this.icon.setSelect(isSelect)
    }

    override fun setUri(uri: String?) {
        this.icon.setUri(uri)
    }

    override fun getUri(): String {
        return this.icon.getUri()
    }

    lateinit var mainLl: RelativeLayout
    lateinit var shadowBG: View
    lateinit var icon: AppHeadImageView
    lateinit var text: TextView
    lateinit var newAddedTip: TextView
    private lateinit var unread: TextView
    private lateinit var op: ImageView
    lateinit var newAppIv: ImageView
}
