package im.xinda.youdu.ui.adapter.viewholders

import androidx.recyclerview.widget.RecyclerView

/**
 * Holds no views, and its companion defines no factory.
 */
class AppGridWithTitleViewHolder protected constructor() : RecyclerView.ViewHolder(null) {

    companion object {
    }
}
