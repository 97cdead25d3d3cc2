/*
 * Holds one text tag chip for a RecyclerView adapter, which binds the tag text and handles the
 * close icon.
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

import im.xinda.youdu.ui.R

class TextTagViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val main: LinearLayout = view.findViewById(R.id.text_tag_item_ll)
    /**
     * Public so the adapter can set the tag text and attach a close click directly.
     */
    val textTV: TextView = view.findViewById(R.id.text_tag_item_text)
    val closeIV: ImageView = view.findViewById(R.id.text_tag_item_close)

    companion object {
        fun create(context: Context, parent: ViewGroup): TextTagViewHolder {
            // Inflated with attach false so the RecyclerView adds the view and the parent supplies
            // its layout params.
            val view = LayoutInflater.from(context).inflate(R.layout.text_tag_item, parent, false)
            return TextTagViewHolder(view)
        }
    }
}
