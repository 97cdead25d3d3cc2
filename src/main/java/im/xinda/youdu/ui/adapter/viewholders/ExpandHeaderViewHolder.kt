/*
 * Binds an expandable section header made of a layout, a text and an image, and reports a fixed
 * 32dp left inset through getLeft.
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

class ExpandHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view), OnItemDecoration {
    val main: LinearLayout
    val textView: TextView
    val imageView: ImageView

    init {
        main = view.findViewById<View>(R.id.expand_header_ll) as LinearLayout
        textView = view.findViewById(R.id.expand_header_textview) as TextView
        imageView = view.findViewById(R.id.expand_header_imageview) as ImageView
    }

    override fun getLeft(): Int {
        // Unlike the department holders, this adds no checkbox allowance, so the inset never
        // changes after first use.
        return paddingLeft
    }

    companion object {
        /**
         * Converted once, with the YouduSDK context, when the companion is first accessed.
         */
        private val paddingLeft: Int = Utils.dip2px(YouduSDK.getContext(), 32f)
        fun create(context: Context, parent: ViewGroup): ExpandHeaderViewHolder {
            return ExpandHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.expand_header_item, parent, false))
        }
    }
}
