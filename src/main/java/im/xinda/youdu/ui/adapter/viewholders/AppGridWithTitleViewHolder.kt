/*
 * Holds a single item view for a RecyclerView list, with no bound data or behavior.
 */
package im.xinda.youdu.ui.adapter.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class AppGridWithTitleViewHolder protected constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object {
    }
}
