/*
 * Draws 1-pixel separators under list rows in onDrawOver. It then repaints the first paddingLeft
 * pixels of each separator with a background drawable, or a width the holder supplies, so the line
 * looks indented. With a GroupAdapter, rows that are empty views of zero height get a
 * background-coloured line instead. The indent is also skipped beside empty views. getItemOffsets
 * reserves the 1px bottom gap that the lines are drawn into.
 */
package im.xinda.youdu.ui.decorations

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import im.xinda.youdu.sdk.utils.dip2px
import im.xinda.youdu.sdk.utils.getDrawable
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.base.GroupAdapter
import im.xinda.youdu.ui.adapter.base.OnItemDecoration

class ListGroupDecoration @JvmOverloads constructor(
    private var paddingLeft: Int = dip2px(15f), // 分割线左边偏移
    private var showLastLine: Boolean = true
) : RecyclerView.ItemDecoration() {

    // item bottom divider
    var divider: Drawable = getDrawable(R.color.spilt_line)
    // background divider
    private var backgroundDivider: Drawable = getDrawable(R.color.white)

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        val left = parent.paddingLeft

        val right = parent.width - parent.paddingRight
        val adapter = parent.adapter as? GroupAdapter
        // Last child index to draw. With 8 visible children it is 7 only for a non-GroupAdapter
        // with showLastLine, and 6 otherwise. With a GroupAdapter, showLastLine has no effect
        // here.
        val childCount = if (adapter == null && showLastLine)
            parent.childCount - 1
        else
            parent.childCount - 2
        var i = 0
        while (i <= childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            val top = child.bottom + params.bottomMargin
            val bottom = top + 1
            val bounds = Rect(left, top, right, bottom)

            val childViewHolder = parent.getChildViewHolder(child)
            if (childViewHolder != null) {
                val position = childViewHolder.adapterPosition
                // is empty view
                if (adapter != null && adapter.isEmptyViewAndHeightIsZero(position)) {
                    backgroundDivider.bounds = bounds
                    backgroundDivider.draw(c)
                } else {
                    divider.bounds = bounds
                    divider.draw(c)
                    // neither this item nor the next one is an empty view
                    if (adapter == null || !adapter.isEmptyView(position) && !adapter.isEmptyView(position + 1)) {
                        var leftWidth: Int = paddingLeft
                        if (childViewHolder is OnItemDecoration) {
                            // Holders implementing OnItemDecoration set their own indent instead
                            // of the constructor's paddingLeft.
                            leftWidth = (childViewHolder as OnItemDecoration).getLeft()
                        }
                        // The background strip starts at the parent's left padding and covers
                        // leftWidth pixels of the separator just drawn.
                        backgroundDivider.setBounds(left, top, leftWidth + left, bottom)
                        backgroundDivider.draw(c)
                    }
                }

            }
            i++
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val pos = parent.getChildAdapterPosition(view)
        // This sets a 1px bottom offset on every item for a non-GroupAdapter with showLastLine.
        // Otherwise every item except the adapter's last gets it.
        if (showLastLine && parent.adapter !is GroupAdapter) {
            outRect[0, 0, 0] = 1
        } else if (pos < state.itemCount - 1) {
            outRect[0, 0, 0] = 1
        }
    }
}
