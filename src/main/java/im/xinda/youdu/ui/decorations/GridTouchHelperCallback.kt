/*
 * Gives a dragged AppItemViewHolder a lifted look. The item view is scaled up while its inner
 * mainLl is scaled by the inverse, a shadow fades in, and the op icon switches from Remove to
 * None. When the drag stops, all of this is reverted. cacheViewHolder keeps the lifted holder so
 * updateFloatViewHolder can restore it from outside. Each change is reported to
 * OnItemFloatListener.
 */
package im.xinda.youdu.ui.decorations

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.adapter.OnItemFloatListener
import im.xinda.youdu.ui.adapter.viewholders.AppItemViewHolder
import im.xinda.youdu.ui.helper.ItemTouchHelperAdapter
import im.xinda.youdu.ui.helper.SimpleItemTouchHelperCallback
import im.xinda.youdu.ui.utils.AnimationFactory
import im.xinda.youdu.ui.widget.AppItemView

class GridTouchHelperCallback(adapter: ItemTouchHelperAdapter) : SimpleItemTouchHelperCallback(adapter) {

    private var isFloat = false
    /**
     * Set to the holder when it is lifted and to null when onChildDraw restores it.
     */
    private var cacheViewHolder: AppItemViewHolder? = null

    private var onItemFloatListener: OnItemFloatListener? = null

    fun setOnItemFloatListener(onItemFloatListener: OnItemFloatListener?) {
        this.onItemFloatListener = onItemFloatListener
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            // keep the RecyclerView on top of its siblings while dragging
            val parent = recyclerView.parent as ViewGroup
            val chrildCount = parent.childCount
            // The last child of a ViewGroup draws over its siblings. The check skips bringToFront
            // on drag frames where the RecyclerView is already last.
            if (parent.getChildAt(chrildCount - 1) != recyclerView) {
                recyclerView.bringToFront()
            }
            // onChildDraw runs on every frame, so scaleX serves as the state flag. The lift
            // happens on the first active frame while scaleX is still 1f. The restore happens on
            // the first inactive frame while it is still scaled. All other frames change nothing.
            if (viewHolder is AppItemViewHolder && (isCurrentlyActive && viewHolder.itemView.scaleX == 1f ||
                        !isCurrentlyActive && viewHolder.itemView.scaleX != 1f)
            ) {
                cacheViewHolder = if (isCurrentlyActive) viewHolder else null
                updateViewHolder(recyclerView.context, viewHolder, isCurrentlyActive)
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    fun updateFloatViewHolder(context: Context) {
        cacheViewHolder ?: return
        updateViewHolder(context, cacheViewHolder!!, false)
    }

    private fun updateViewHolder(context: Context, viewHolder: AppItemViewHolder, isCurrentlyActive: Boolean) {
        // For a 200px-wide item with 16dp equal to 48px, the scale is 200 / 152 ≈ 1.316. mainLl
        // gets about 0.76, so its content keeps its on-screen size while the item around it grows.
        val scale = if (isCurrentlyActive) viewHolder.itemView.width.toFloat() / (viewHolder.itemView.width - Utils.dip2px(context, 16f)) else 1f
        viewHolder.view.mainLl.scaleX = 1 / scale
        viewHolder.view.mainLl.scaleY = 1 / scale
        viewHolder.itemView.scaleX = scale
        viewHolder.itemView.scaleY = scale
        if (isCurrentlyActive) {
            isFloat = true
            viewHolder.view.shadowBG.visibility = View.VISIBLE
            AnimationFactory.setAlphaIn(viewHolder.view.shadowBG, 200)
            viewHolder.view.setOpImageView(AppItemView.Type.None)
        } else {
            isFloat = false
            viewHolder.view.shadowBG.visibility = View.GONE
            viewHolder.view.setOpImageView(AppItemView.Type.Remove)
        }
        // The listener receives false while an item is lifted and true once it is restored.
        onItemFloatListener?.onItemFloat(!isFloat)
    }
}
