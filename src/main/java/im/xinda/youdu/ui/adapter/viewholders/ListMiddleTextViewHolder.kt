/*
 * Wraps one row inflated from list_group_middle_text_view. Its only looked-up view is the TextView
 * exposed as main, and create inflates it without attaching to the parent.
 */
package im.xinda.youdu.ui.adapter.viewholders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import im.xinda.youdu.ui.R

class ListMiddleTextViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        fun create(context: Context, parent: ViewGroup): ListMiddleTextViewHolder = ListMiddleTextViewHolder(LayoutInflater.from(context).inflate(R.layout.list_group_middle_text_view,parent, false))
    }

    val main: TextView = view.findViewById(R.id.list_group_middle_textview)
}
