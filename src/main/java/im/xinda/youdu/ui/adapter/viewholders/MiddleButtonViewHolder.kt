/*
 * Holds a button row inflated from middle_button_item. An adapter builds it with create and then
 * calls updateUI with a MiddleButtonItem on each bind, which rewrites the label, its colour and
 * the background.
 */
package im.xinda.youdu.ui.adapter.viewholders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.items.MiddleButtonItem
import im.xinda.youdu.ui.widget.YDProgressbar

class MiddleButtonViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val ll: View = itemView.findViewById(R.id.middle_button_ll)
    private val textTV = itemView.findViewById(R.id.middle_button_textview) as TextView
    private val progressbar = itemView.findViewById(R.id.middle_button_progressbar) as YDProgressbar


    fun updateUI(item: MiddleButtonItem) {
        // All three properties are reset on every call, so a recycled holder keeps nothing from
        // its previous item.
        textTV.text = item.tag
        // setTextColor(int) takes a resolved colour value, not a resource id.
        textTV.setTextColor(item.textColor)
        ll.setBackgroundResource(item.backgrounDrawableId)
    }

    companion object {
        fun create(context: Context, parent: ViewGroup): MiddleButtonViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.middle_button_item, parent, false)
            return MiddleButtonViewHolder(view)
        }
    }
}
