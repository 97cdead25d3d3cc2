/*
 * A FrameLayout that declares the Thumbnail contract, so it can be passed wherever a Thumbnail is
 * expected, but it inflates no children and holds no image or uri state. It can be built only
 * through the constructors that take an AttributeSet.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import im.xinda.youdu.sdk.loader.Thumbnail

class AsyLoadingImageView : FrameLayout, Thumbnail {

    override fun setBitmap(bm: Bitmap?, animation: Boolean) {
    }

    override fun setDrawable(drawable: Drawable?) {
        TODO("not implemented")
    }

    override fun setSelect(isSelect: Boolean) {
        TODO("not implemented")
    }

    override fun setUri(path: String?) {
        TODO("not implemented")
    }

    override fun getUri(): String {
        TODO("not implemented")
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {

    }
}
