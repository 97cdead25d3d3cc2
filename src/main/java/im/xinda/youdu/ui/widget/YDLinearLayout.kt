/*
 * Paints an optional background fill and a text watermark before the LinearLayout's own drawing.
 * setWaterMarkText stores a shortened text and invalidates the view, and onDraw then draws a
 * watermark item kept in ImagePresenter.WaterMarker, creating it only when that shared field is
 * null.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.LinearLayout

import im.xinda.youdu.sdk.presenter.ImagePresenter
import im.xinda.youdu.sdk.utils.UiUtils
import im.xinda.youdu.sdk.utils.Utils

class YDLinearLayout : LinearLayout {
    private var waterMarkText: String? = null

    private var waterMarkBackgroundColor : Int = 0

    private val paint = Paint()

    private var waterMarkColor = Color.argb(80, 202, 214, 232)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    }

    fun setWaterMarkText(text : String?) {
        setWaterMarkText(text,0)
    }

    /**
     * Example: a 40-character text is cut to its first 36 characters, then trimmed one character
     * at a time until Utils.countStringLength gives 36 or less. A null text clears the watermark.
     * The public overload passes background 0, which onDraw treats as no fill.
     */
    private fun setWaterMarkText(text: String?, backgroundColor : Int) {
        waterMarkBackgroundColor = backgroundColor
        text?.let {
            var t: String = text
            if (text.length > 36) {
                t = text.substring(0, 36)
            }
            while (Utils.countStringLength(t) > 36) {
                t = t.substring(0, t.length - 1)
            }
            this@YDLinearLayout.waterMarkText = t
        } ?: let {
            this@YDLinearLayout.waterMarkText = null
        }
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        if(waterMarkBackgroundColor != 0) {
            paint.color = waterMarkBackgroundColor
            c.drawRect(0f, 0f, c.width.toFloat(), c.height.toFloat(), paint)
        }
        if (waterMarkText != null) {
            // The item is built from this canvas width, the text and a 13sp size on the first draw
            // that finds the field empty, and every later draw reuses it.
            if (ImagePresenter.WaterMarker == null) {
                ImagePresenter.WaterMarker = UiUtils.createWaterMarkItem(c.width, waterMarkText!!, Utils.sp2px(context, 13f), waterMarkColor)
            }
            UiUtils.drawWaterMark1(c, paint, 0, ImagePresenter.WaterMarker!!)
        }
        // Called last, so whatever the layout itself paints lands over the fill and watermark.
        super.onDraw(c)
    }

    companion object
}
