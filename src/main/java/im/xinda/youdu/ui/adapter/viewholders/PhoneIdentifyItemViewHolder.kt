/*
 * Holds the name and department text views of one row inflated from phone_identify_item. The views
 * are found once, at construction, so binding only has to set text.
 */
package im.xinda.youdu.ui.adapter.viewholders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.ui.R

class PhoneIdentifyItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The declared types make Kotlin null-check these lookups, so a missing id throws a
     * NullPointerException when the holder is built.
     */
    val nameTV: TextView = itemView.findViewById(R.id.float_window_item_name_textview)
    val departmentTV: TextView = itemView.findViewById(R.id.float_window_item_department_textview)

    companion object {
        fun create(context: Context, parent: ViewGroup): PhoneIdentifyItemViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.phone_identify_item, parent, false)
            return PhoneIdentifyItemViewHolder(view)
        }
    }
}
