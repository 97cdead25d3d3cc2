/*
 * Binds a row with a head portrait, a text, an indicator, a selection mark and a highlight label.
 * showHighLight toggles the label and narrows the text's maximum width to leave room for it.
 * getLeft reports a fixed 10dp inset for OnItemDecoration.
 */
package im.xinda.youdu.ui.adapter.viewholders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.YouduSDK
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.base.OnItemDecoration
import im.xinda.youdu.ui.widget.HeadPortraitView

class ImageTextViewHolder constructor(view: View) : RecyclerView.ViewHolder(view), OnItemDecoration {
    val main: LinearLayout
    val imageView: HeadPortraitView
    val indicator: ImageView
    val textView: TextView
    val selectedIv: ImageView
    /**
     * Private, so the label can only be toggled through showHighLight.
     */
    private val highlight: TextView

    init {
        main = view.findViewById<View>(R.id.image_text_ll) as LinearLayout
        imageView = view.findViewById(R.id.image_text_headview) as HeadPortraitView
        indicator = view.findViewById(R.id.iv_indicator) as ImageView
        textView = view.findViewById(R.id.image_text_textview) as TextView
        selectedIv = view.findViewById(R.id.session_selected) as ImageView
        highlight = view.findViewById(R.id.highlight_textview) as TextView
    }

    fun showHighLight(highlight: Boolean) {
        this.highlight.visibility = if (highlight) View.VISIBLE else View.GONE
        var screenWidth = Utils.getDeviceWidth(YouduSDK.getContext())
        // Narrow the text when the highlight label takes part of the row
        screenWidth = if (highlight) 145 + (55 * (screenWidth / 360 - 1)) else screenWidth
        // Both branches pass their number through dip2px before it becomes the maximum width.
        textView.maxWidth = Utils.dip2px(YouduSDK.getContext(), screenWidth)
    }

    override fun getLeft(): Int {
        return paddingLeft
    }

    companion object {
        /**
         * Resolved once, on first access to the companion.
         */
        private val paddingLeft: Int = Utils.dip2px(YouduSDK.getContext(), 10f)
        fun create(context: Context, parent: ViewGroup): ImageTextViewHolder {
            return ImageTextViewHolder(LayoutInflater.from(context).inflate(R.layout.image_text_item, parent, false))
        }
    }
}
