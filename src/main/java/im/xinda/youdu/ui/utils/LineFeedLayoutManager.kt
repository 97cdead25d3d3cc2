/*
 * A RecyclerView layout manager that places items left to right and wraps to a new row when the
 * next item would pass the parent width. Each row's height is the tallest item on it. After every
 * layout pass, the optional listener receives the number of rows used, so it must be set before
 * layout to get the count. No scrolling is supported.
 */
package im.xinda.youdu.ui.utils

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class LineFeedLayoutManager : RecyclerView.LayoutManager() {

    private var onLineListener: OnLineListener? = null

    init {
        // Auto-measure lets the RecyclerView size itself from the laid-out children, so a
        // wrap_content parent grows with the rows.
        isAutoMeasureEnabled = true
    }

    fun setOnLineListener(onLineListener: OnLineListener?) {
        this.onLineListener = onLineListener
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // Every pass scraps all attached views and lays out every item from position 0, so no
        // scroll offset or partial layout is kept.
        detachAndScrapAttachedViews(recycler!!)
        val parentWidth = width
        val itemCount = itemCount
        var line = 1

        var nowX = 0
        var nowY = 0

        var nowLineMaxHeight = 0
        for (i in 0..itemCount - 1) {
            val view: View = recycler.getViewForPosition(i)
            addView(view)

            measureChildWithMargins(view, 0, 0)
            val width = getDecoratedMeasuredWidth(view)
            val height = getDecoratedMeasuredHeight(view)
            // nowX becomes the item's right edge. For example, with parent width 100 and items 60
            // and 50 wide, the second item gives 110, so it wraps to x 0 to 50 on the next row.
            nowX += width

            if (nowX <= parentWidth) {
                layoutDecorated(view, nowX - width, nowY,
                        nowX, nowY + height)
                nowLineMaxHeight = Math.max(nowLineMaxHeight, height)

            } else {
                // wrap to a new line
                nowX = width
                // If nothing has set a row height yet, which happens when the very first item is
                // already too wide, that item's own height is used as the row height.
                if (nowLineMaxHeight == 0) {
                    nowLineMaxHeight = height
                }
                // The next row starts below the previous row's tallest item, and the wrapped item
                // then starts a new running maximum.
                nowY += nowLineMaxHeight
                nowLineMaxHeight = height
                layoutDecorated(view, 0, nowY,
                        nowX, nowY + height)
                line++
            }
        }

        // The listener is called only once the parent has a width. The count starts at 1, so an
        // empty list still reports one row.
        if (parentWidth > 0) {
            onLineListener?.onLine(line)
        }
    }

    interface OnLineListener {
        fun onLine(line: Int)
    }

}
