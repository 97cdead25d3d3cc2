/*
 * Wraps an AsyImageButton inflated from R.layout.expression_custom and centered in this
 * LinearLayout, and forwards each Thumbnail call (bitmap, drawable, selection, uri) to that button
 * so a loader can fill it. The enableBackgroundColor flag links enableBackgroundSelector and
 * setButtonBackgroundDrawable: once backgrounds are disabled, later custom drawables are ignored.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout

import im.xinda.youdu.sdk.loader.Thumbnail
import im.xinda.youdu.sdk.utils.getDrawable
import im.xinda.youdu.ui.R

class StickerView : LinearLayout, Thumbnail {
    private lateinit var ctx: Context
    private var enableBackgroundColor = true
    lateinit var img: AsyImageButton

    var fileId:String? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Both shorter constructors end here, and img is bound only after inflation, so Thumbnail
     * calls work only once construction has finished.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle) {
        gravity = Gravity.CENTER
        LayoutInflater.from(context).inflate(R.layout.expression_custom, this)
        this.ctx = context
        img = findViewById(R.id.express_imageview)
    }

    /**
     * Does nothing after enableBackgroundSelector(false); the flag starts as true.
     */
    fun setButtonBackgroundDrawable(drawable: Drawable) {
        if(!enableBackgroundColor) return 
        img.background = drawable
    }

    override fun setBitmap(bm: Bitmap?, animation: Boolean) {
        img.setBitmap(bm, animation)
    }

    override fun setDrawable(drawable: Drawable?) {
        img.setDrawable(drawable)
    }

    override fun setSelect(selected: Boolean) {
        img.setSelect(selected)
    }

    override fun setUri(path: String?) {
        img.setUri(path)
    }

    override fun getUri(): String {
        return img.uri
    }

    /**
     * Makes the button non-clickable whether enabled or not, and replaces any earlier background
     * with the selector or R.color.none.
     */
    fun enableBackgroundSelector(enable:Boolean) {
        enableBackgroundColor = enable
        img.isClickable = false
        img.background = getDrawable(if(enable) R.drawable.selector_express else R.color.none)
    }
}
